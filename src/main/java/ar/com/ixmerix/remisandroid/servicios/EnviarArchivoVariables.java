package ar.com.ixmerix.remisandroid.servicios;

/**
 * One form field (name and value) that EnviarArchivo posts together with the file.
 */
public class EnviarArchivoVariables {
    private final String nombre;
    private final String valor;

    public EnviarArchivoVariables(String nombre, String valor) {
        this.nombre = nombre;
        this.valor = valor;
    }

    public String getNombre() {
        return nombre;
    }

    public String getValor() {
        return valor;
    }
}
