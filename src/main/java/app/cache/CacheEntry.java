package app.cache;

import android.util.Base64;

import org.apache.commons.io.IOUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class CacheEntry {
    protected String url;
    protected int statusCode;
    protected String etag;
    protected byte[] body;
    /**
     * Defaults to the construction time, so an entry whose expiry is never set is already due.
     */
    protected Timestamp expiry = new Timestamp(System.currentTimeMillis());
    protected Map<String, String> headers = new HashMap<>();


    public CacheEntry(){}

    public CacheEntry(String url) {
        this.setUrl(url);
    }

    /**
     * Get the mimetype of the body content.
     * @return at the moment a shortened version of the Content-Type header. For example: 'text/css' for
     * the header 'text/css; charset=utf-8' or null if no Content-Type header is given.
     */
    public String getMimeType() {
        String contentType = this.getHeader("Content-Type");
        // Strips parameters: 'text/css; charset=utf-8' becomes 'text/css'.
        if(contentType != null && contentType.contains(";")){
            contentType = contentType.split(";")[0].trim();
        }
        return contentType == null ? null : contentType;
    }

    public String getEtag(){
        return this.etag;
    }

    /**
     * Get the Date this CacheEntry is valid until.
     */
    public Timestamp getExpiry(){
        return this.expiry;
    }

    /**
     *  Get a header value by its name.
     *
     * @param headerName Name of the header that is requested.
     * @return the value of that header or null if the header is not found.
     */
    public String getHeader(String headerName){
        Map.Entry<String, String> header = findHeader(headers, headerName);
        return header == null ? null : header.getValue();
    }

    /**
     * The header of that name in the map, or null. Header names are case-insensitive (a server may
     * send 'Content-type').
     */
    public static Map.Entry<String, String> findHeader(Map<String, String> headers, String headerName){
        for(Map.Entry<String, String> header : headers.entrySet()){
            if(headerName.equalsIgnoreCase(header.getKey())){
                return header;
            }
        }
        return null;
    }

    /**
     * Get all headers.
     */
    public Map<String, String> getHeaders(){
        // Drops a null key from the stored map itself and returns that same map, so changes made
        // by the caller affect this entry.
        headers.remove(null);
        return headers;
    }

    /**
     * Uses Java serialization of the map. On IOException an empty array is returned instead of
     * throwing.
     */
    public byte[] serializeHeaders() {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectOutputStream = null;
        try {
            objectOutputStream = new ObjectOutputStream(byteArrayOutputStream);
            objectOutputStream.writeObject(this.headers);
        } catch (IOException e) {
            e.printStackTrace();
            return new byte[0];
        }
        return byteArrayOutputStream.toByteArray();
    }

    /**
     * Get the body content of this CacheEntry
     */
    public byte[] getBody(){
        return this.body;
    }
    /**
     * Get the HTTP status code.
     */
    public int getStatusCode(){
        return this.statusCode;
    }

    /**
     * Get the URL of this CacheEntry
     */
    public String getUrl(){
        return this.url;
    }

    public void setEncodedBody(byte[] encodedBody){
        // Expects Base64 text; Base64.decode throws IllegalArgumentException on malformed input.
        this.setBody(Base64.decode(encodedBody, Base64.DEFAULT));
    }

    public void setEtag(String etag){
        this.etag = etag;
    }

    public void setExpiry(String expiry){
        // Needs the Timestamp format yyyy-mm-dd hh:mm:ss[.fffffffff]; anything else throws
        // IllegalArgumentException.
        this.expiry = Timestamp.valueOf(expiry);
    }

    public void setHeaders(Map<String, String> headers){
        this.headers = headers;
    }

    public void setTtl(int ttl){
        // ttl is in seconds.
        this.expiry = new Timestamp(System.currentTimeMillis() + ttl * 1000L);
    }

    public void readBody(InputStream inputStream) throws IOException {
        // On a read failure the previous body is kept and the error reaches the caller.
        this.setBody(IOUtils.toByteArray(inputStream));
    }

    public void setBody(byte[] body){
        this.body = body;
    }

    public void setStatusCode(int statusCode){
        this.statusCode = statusCode;
    }

    public void setUrl(String url){
        this.url = url;
    }
}
