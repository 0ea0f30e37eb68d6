/*
 * Receives EnviarMensajeHttp results: CODIGO_OK with the body, or CODIGO_ERROR with text.
 */
package ar.com.ixmerix.remisandroid.remoto;

public interface EnviarMensajeHttpListener
{
	public void responseMessage(int codigo, String mensaje);
}
