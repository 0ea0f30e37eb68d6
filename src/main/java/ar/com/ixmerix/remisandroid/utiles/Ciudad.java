/*
 * Holds one city's settings as an immutable value. Ciudad.Builder gathers the values through
 * chained setters that each return the builder, and build() passes the builder to the private
 * constructor, which copies all eleven fields at that moment. Fields that are never set keep
 * Java's defaults (null, 0, false), except moneda, which starts as "$" in the builder.
 */
package ar.com.ixmerix.remisandroid.utiles;

/**
 * One city of PaisScreen: its country, the central's host for UDP/HTTP (url) and for MQTT push
 * (push), and the push topic. Immutable; built with Ciudad.Builder. Cities that set no currency
 * show "$".
 */
public class Ciudad {
    private final String nombre;
    private final int idPais;
    private final int id;
    private final boolean qr;
    private final String url;
    private final String push;
    private final String topic;
    private final boolean panico;
    private final boolean pagaAbono;
    private final boolean mpToken;
    private final String moneda;

    /**
     * Private, so build() is the only way to get a Ciudad; because the values are copied here,
     * later setter calls on the same builder leave cities already built unchanged.
     */
    private Ciudad(Builder b) {
        nombre = b.nombre;
        idPais = b.idPais;
        id = b.id;
        qr = b.qr;
        url = b.url;
        push = b.push;
        topic = b.topic;
        panico = b.panico;
        pagaAbono = b.pagaAbono;
        mpToken = b.mpToken;
        moneda = b.moneda;
    }

    public String getNombre() {
        return nombre;
    }

    public int getIdPais() {
        return idPais;
    }

    public int getId() {
        return id;
    }

    public boolean isQr() {
        return qr;
    }

    public String getUrl() {
        return url;
    }

    public String getPush() {
        return push;
    }

    public String getTopic() {
        return topic;
    }

    public String getMoneda() {
        return moneda;
    }

    /**
     * Mutable and unsynchronized; one builder can make several cities, each a snapshot of the
     * setters called up to its build().
     */
    public static class Builder {
        private String nombre;
        private int idPais;
        private int id;
        private boolean qr;
        private String url;
        private String push;
        private String topic;
        private boolean panico;
        private boolean pagaAbono;
        private boolean mpToken;
        /**
         * Default used when setMoneda is never called; setMoneda(null) replaces it with null,
         * since the setter stores whatever it is given.
         */
        private String moneda = "$";

        public Builder setNombre(String nombre) {
            this.nombre = nombre;
            return this;
        }

        public Builder setIdPais(int idPais) {
            this.idPais = idPais;
            return this;
        }

        public Builder setId(int id) {
            this.id = id;
            return this;
        }

        public Builder setQr(boolean qr) {
            this.qr = qr;
            return this;
        }

        public Builder setUrl(String url) {
            this.url = url;
            return this;
        }

        public Builder setPush(String push) {
            this.push = push;
            return this;
        }

        public Builder setTopic(String topic) {
            this.topic = topic;
            return this;
        }

        public Builder setPanico(boolean panico) {
            this.panico = panico;
            return this;
        }

        public Builder setPagaAbono(boolean pagaAbono) {
            this.pagaAbono = pagaAbono;
            return this;
        }

        public Builder setMpToken(boolean mpToken) {
            this.mpToken = mpToken;
            return this;
        }

        public Builder setMoneda(String moneda) {
            this.moneda = moneda;
            return this;
        }

        public Ciudad build() {
            return new Ciudad(this);
        }
    }
}
