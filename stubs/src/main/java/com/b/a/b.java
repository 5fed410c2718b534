// Stand-in for the result classes of the small DNS-SD/mDNS library com.b.a (not served here), under
// the mangled names FlyDeviceManager reads: c is one resolved service, with its A record (a: a the
// IPv4 address, b the host name) and its TXT record (c: a the key/value pairs, b the
// service's full name).
package com.b.a;

import java.util.Map;

public class b {

    /** A record */
    public static class a {
        /** the IPv4 address */
        public final String a;
        /** the host name, such as "cam.local." */
        public final String b;

        public a(String address, String hostName) {
            this.a = address;
            this.b = hostName;
        }
    }

    /** TXT record */
    public static class d {
        /** the key/value pairs */
        public final Map<String, String> a;
        /** the service's full name, such as "cam._360fly._tcp.local." */
        public final String b;

        public d(Map<String, String> entries, String serviceName) {
            this.a = entries;
            this.b = serviceName;
        }
    }

    /** One resolved service. */
    public static class c {
        public final a a;
        public final d c;

        public c(a address, d text) {
            this.a = address;
            this.c = text;
        }
    }
}
