/*
 * Checks the first launch under Robolectric. With no country stored, starting the app ends on
 * PaisScreen alone, with Start already finished. The configuration already holds the device id as
 * imei and the build's version name.
 */
package ar.com.ixmerix.remisandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ar.com.ixmerix.remisandroid.datos.Configuracion;
import ar.com.ixmerix.remisandroid.main.Start;
import ar.com.ixmerix.remisandroid.pantallas.PaisScreen;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @After
    public void apagar() {
        Phone.shutdown();
    }

    @Test
    public void primeraVezAbrePaisScreen() {
        Phone.startApp();
        PaisScreen pais = Phone.waitForActivity(PaisScreen.class, 5000);
        // Start finished itself: PaisScreen returns to it when the country is chosen.
        assertEquals(1, Phone.activities().size());
        assertFalse(Start.active);
        Configuracion conf = new Configuracion(pais);
        // Configuracion is read through PaisScreen's context.
        assertEquals(Phone.ANDROID_ID, conf.getString("imei"));
        assertEquals(BuildConfig.VERSION_NAME, conf.getString("Version"));
    }
}
