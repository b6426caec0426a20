/*
 * Collects HTTP headers in insertion order through chained addHeader calls, keeping duplicates.
 * build returns a fresh copy each time, so headers added later do not change lists already built.
 * The singleHeader helpers cover the common one-header case.
 */
package oracle.pgx.client;

import java.util.ArrayList;
import java.util.List;

import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

@SuppressWarnings("CheckStyle") // default constructor
public class HeaderBuilder {

    private final List<NameValuePair> headers = new ArrayList<>();

    public HeaderBuilder addHeader(NameValuePair header) {
        headers.add(header);
        return this;
    }

    public HeaderBuilder addHeader(String name, String value) {
        headers.add(new BasicNameValuePair(name, value));
        return this;
    }

    public List<NameValuePair> build() {
        return new ArrayList<>(headers);
    }

    public static List<NameValuePair> singleHeader(NameValuePair header) {
        return new HeaderBuilder().addHeader(header).build();
    }

    public static List<NameValuePair> singleHeader(String name, String value) {
        return new HeaderBuilder().addHeader(name, value).build();
    }

}
