/*
 * Handles SMS Retriever broadcasts. When a retrieval succeeds and the text contains the app's code
 * phrase, it keeps only the digits and rebroadcasts them inside the app on the NOTIFICATION
 * action, under RESULTADO.
 */
package ar.com.ixmerix.remisandroid.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;

/**
 * Receiver del SMS utilizado para la autenticacion del usuario con el telefono
 */
public class SMSBroadCastReceiver extends BroadcastReceiver
{
    public static final String RESULTADO = "RegistrarDispositivo.SMS";
    public static final String NOTIFICATION = "ar.com.ixmerix.taxivoyall.servicios.Sms_receiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
        {
            Bundle extras = intent.getExtras();
            if (extras != null)
            {
                Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);

                // Only SUCCESS is handled, so every other status code, a timeout for example, ends
                // the broadcast without any effect.
                switch (status.getStatusCode())
                {
                    case CommonStatusCodes.SUCCESS:
                        // Get SMS message contents
                        String message = (String) extras.get(SmsRetriever.EXTRA_SMS_MESSAGE);
                        // Extract the code from the message and send it by broadcast
                        if(message.toUpperCase().contains("TU CODIGO DE MOVITAXICHOFER ES"))
                        {
                            // Every digit in the message is kept, in order. For example, "Tu
                            // codigo de MoviTaxiChofer es 4821" gives "4821". The phrase check
                            // above upper-cases the text first, so it ignores case.
                            String codigo = message.replaceAll("[\\D]", "");
                            enviarCodigo(context, codigo);
                        }
                        break;
                }// end switch
            } // end if
        }// end if
    }

    /**
     * Listeners filter on the NOTIFICATION action and read the code from RESULTADO. setPackage
     * limits delivery to receivers in this app.
     */
    private void enviarCodigo(Context context, String codigo)
    {
        Intent broadCastIntent = new Intent(NOTIFICATION);
        broadCastIntent.putExtra(RESULTADO, codigo);
        broadCastIntent.setPackage(context.getPackageName());
        context.sendBroadcast(broadCastIntent);

    }
}
