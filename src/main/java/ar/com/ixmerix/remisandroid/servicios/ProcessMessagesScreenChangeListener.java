package ar.com.ixmerix.remisandroid.servicios;

public interface ProcessMessagesScreenChangeListener {
    public void onScreenChange(int screen, String params, int sendScreen);

}
