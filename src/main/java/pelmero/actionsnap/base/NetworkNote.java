/*
 * Fetches a remote HTML message with a blocking HTTP GET that sends the app version code, the last
 * seen message id and the package name as query parameters. From a JSON reply it stores the
 * returned messageID in preferences, so the next request reports it, and returns the "html" field.
 * Any network or parse failure returns null. The client is shut down after every attempt.
 */
package pelmero.actionsnap.base;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreConnectionPNames;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkNote {
	private static final String URL = "http://messages.example/message";
	private static final String TAG = "NetworkNode";
	
	public static String getNote(GestureCamApplication context) {
		PreferencesWrapper pref = new PreferencesWrapper(context);
		
		int versionCode = context.getVersionCode();
		int messageID = pref.getNetworkMsgID();
		// Version 12 with last id 3 gives "?code_version=12&msg_id=3&pkg=" followed by the package
		// name.
		String request = String.format("?code_version=%d&msg_id=%d&pkg=%s", versionCode, messageID, context.getPackageName());

        HttpClient httpclient = new DefaultHttpClient(); 
        // Only the connection timeout is set, at 500 ms.
        httpclient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 500);
        
        HttpGet httpGet = new HttpGet(URL + request);
        String outPut = null;
        try {
        	Log.d(TAG, "try to open network io " + request);
            HttpResponse response = httpclient.execute(httpGet);
            HttpEntity entity = response.getEntity();
            
            InputStream iStream = entity.getContent();
            String result = convertStreamToString(iStream);
            try {
                JSONObject json = new JSONObject(result);
                // The id is saved before "html" is read, so a reply without html still advances
                // the stored id.
                pref.setNetworkMsgID(json.getInt("messageID"));
                
                Log.d(TAG, json.getString("html"));
                outPut = json.getString("html");
            } 
            catch (JSONException e) {
				e.printStackTrace();
			}

        }
        catch (ClientProtocolException e){
            e.printStackTrace();
        }
        catch (IOException e){
            e.printStackTrace();
        }
        httpclient.getConnectionManager().shutdown();
        
        return outPut;
	}

	private static String convertStreamToString(InputStream is) {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();

		String line = null;
		try {
			while ((line = reader.readLine()) != null) {
				// Every line, the last included, ends with a newline.
				sb.append(line + "\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				// The stream is closed whether or not reading failed.
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return sb.toString();
	}
}
