package online.velmerio.app;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Sends JSON requests to the VelmeRio API with the session token as a Bearer header and returns
 * the JSON reply, also for an error status, so the caller can show the server's message. The
 * base URL comes from the online.velmerio.app.API_BASE_URL system property when it is set.
 */
class ApiClient {
    private final String baseUrl=System.getProperty("online.velmerio.app.API_BASE_URL","https://velmerio.online/api");
    private String token;
    ApiClient(String token){this.token=token;}
    void setToken(String token){this.token=token;}
    JSONObject get(String path) throws Exception{return request("GET",path,null);}
    JSONObject post(String path,JSONObject body) throws Exception{return request("POST",path,body);}
    /**
     * The DownloadManager sends no Authorization header, so the token travels as a query parameter.
     */
    String downloadUrl(String path){return baseUrl+path+(path.contains("?")?"&":"?")+"token="+Uri.encode(token);}
    private JSONObject request(String method,String path,JSONObject body) throws Exception{HttpURLConnection c=(HttpURLConnection)new URL(baseUrl+path).openConnection();c.setRequestMethod(method);c.setConnectTimeout(15000);c.setReadTimeout(60000);c.setRequestProperty("Accept","application/json");if(token!=null&&!token.isEmpty())c.setRequestProperty("Authorization","Bearer "+token);if(body!=null){c.setDoOutput(true);c.setRequestProperty("Content-Type","application/json; charset=utf-8");try(OutputStream out=c.getOutputStream()){out.write(body.toString().getBytes(StandardCharsets.UTF_8));}}
        InputStream in=c.getResponseCode()<400?c.getInputStream():c.getErrorStream();ByteArrayOutputStream text=new ByteArrayOutputStream();if(in!=null)try(InputStream s=in){byte[] buf=new byte[8192];for(int n;(n=s.read(buf))>0;)text.write(buf,0,n);}return new JSONObject(text.toString("UTF-8"));}
}
