// Stand-in for ksoap2's org.ksoap2.serialization.SoapObject (not served by Maven Central).
// Only the member the app calls: the constructor taking the namespace and the method name.
package org.ksoap2.serialization;

public class SoapObject {
    protected String namespace;
    protected String name;

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }
}
