/*
 * Collects a gateway call through chained setters that return this; RPCServiceClient reads it back
 * as target, version and parameters.
 */
package com.alibaba.sdk.android.rpc;

import java.util.LinkedHashMap;
import java.util.Map;

/** A call to a gateway service, named by domain, resource and version, with its parameters. */
public class ServiceRequest {

    private String domain;
    private String version;
    private String resource;
    private final Map<String, Object> parameters = new LinkedHashMap<String, Object>();

    public ServiceRequest setDomain(String domain) {
        this.domain = domain;
        return this;
    }

    public ServiceRequest setVersion(String version) {
        this.version = version;
        return this;
    }

    public ServiceRequest setResource(String resource) {
        this.resource = resource;
        return this;
    }

    /**
     * A repeated key replaces the earlier value but keeps its first position.
     */
    public ServiceRequest addParameters(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    /** The gateway target: "<domain>/<resource>". */
    public String getTarget() {
        // Domain "trade" and resource "order.get" give "trade/order.get"; an unset part shows as
        // "null".
        return domain + "/" + resource;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, Object> getParameters() {
        return parameters;
    }
}
