package ar.com.ixmerix.remisandroid.pantallas;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ar.com.ixmerix.remisandroid.R;
import ar.com.ixmerix.remisandroid.datos.Configuracion;

public class Webview extends Activity {

	Configuracion conf;
	WebView wb;

	public static final String PAGINA = "WebView.PAGINA";
	public static final String MENSAJE = "WebView.Mensaje";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.setContentView(R.layout.web);
		conf = new Configuracion(this);
		// Default is the app's own site (the pages that stay in this WebView) with the imei. A
		// PAGINA extra replaces it entirely.
		String url = "https://app.example/?imei=" + conf.getString("imei");

		Bundle extra = getIntent().getExtras();
		if (extra != null && extra.containsKey(PAGINA)) {
			url = extra.getString(PAGINA);
		}

		wb = findViewById(R.id.webView1);
		wb.getSettings().setJavaScriptEnabled(true);
		wb.getSettings().setLoadWithOverviewMode(true);
		wb.getSettings().setUseWideViewPort(true);
		wb.getSettings().setBuiltInZoomControls(true);
		wb.getSettings().setDomStorageEnabled(true);
		wb.getSettings().setDatabaseEnabled(true);
		wb.getSettings().setPluginState(WebSettings.PluginState.ON);

		wb.setWebViewClient(new HelloWebViewClient());
		wb.loadUrl(url);

	}

	private class HelloWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

		    if (url != null && url.contains("https://exitme")){
				setResult(RESULT_OK);
				finish();
				return true;
		    }

		    if (url != null && url.startsWith("https://app.example")){
				// Returning false lets the WebView load the page itself.
				return false;
		    }

			if (url != null && url.contains("https://guardaruuid")) {
				Intent i = new Intent();
				i.putExtra(MENSAJE, "guardaruuid");
				setResult(Activity.RESULT_OK, i);
				finish();
				return true;
			}else{
				// Los enlaces externos se abren en el navegador
				if (url != null && (url.startsWith("http://") || url.startsWith("https://")) ) {
					view.getContext().startActivity(
							new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					return true;
				}else{
					// Non-http schemes and null URLs are left for the WebView to handle.
					return false;
				}
			}

		}

		@Override
	    public void onPageFinished(WebView view, String url) {

	    }

	}

}
