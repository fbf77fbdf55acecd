/*
 * Holds the addressing and descriptive details for one call to a microservice, identified by
 * service URL, tenant alias and data-center id. These three are fixed when newBuilder creates an
 * InvocationBuilder. The optional cluster, tenant and data-center names and numbers are set
 * through chained builder calls, and build copies them into a new Invocation. The access token is
 * not part of the builder; callers attach it afterwards with setAccessToken. Only the three
 * identifying values, the token and the descriptive fields can be read back, and only the token
 * can change after build.
 */
package kd.bos.mc.core.api.model;

import java.io.Serializable;

public class Invocation implements Serializable {

    private static final long serialVersionUID = 3511687051224773944L;

    private final String mserviceUrl;

    private final String tenantAlias;
    /**
     * Stored boxed but always filled from the builder's primitive long, so it is never null here
     * and getDataCenterId can unbox it directly.
     */
    private final Long dataCenterId;


    private String clusterName;
    private String clusterNumber;
    private String tenantName;
    private String dataCenterName;
    private String dataCenterNumber;

    /**
     * Transient, so it is dropped on serialization and reads back as null until setAccessToken is
     * called again on the receiving side.
     */
    private transient String accessToken;


    /**
     * Private, so instances come only from InvocationBuilder.build, which then fills the optional
     * fields directly.
     */
    private Invocation(String mserviceUrl, String tenantAlias, Long dataCenterId) {
        this.mserviceUrl = mserviceUrl;
        this.tenantAlias = tenantAlias;
        this.dataCenterId = dataCenterId;
    }

    public static InvocationBuilder newBuilder(String mserviceUrl, String tenantAlias, Long dataCenterId) {
        // The builder takes a primitive long, so passing a null dataCenterId fails here with a
        // NullPointerException when it is unboxed.
        return new InvocationBuilder(mserviceUrl, tenantAlias, dataCenterId);
    }


    public String getMserviceUrl() {
        return mserviceUrl;
    }

    public String getTenantAlias() {
        return tenantAlias;
    }

    public long getDataCenterId() {
        return dataCenterId;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }


    public String getClusterName() {
        return clusterName;
    }

    public String getClusterNumber() {
        return clusterNumber;
    }

    public String getTenantName() {
        return tenantName;
    }

    public String getDataCenterName() {
        return dataCenterName;
    }

    public String getDataCenterNumber() {
        return dataCenterNumber;
    }


    public static final class InvocationBuilder {
        private final String mserviceUrl;
        private final String tenantAlias;
        private final long datacenterId;

        private String clusterName;
        private String clusterNumber;
        private String tenantName;
        private String dataCenterName;
        private String dataCenterNumber;

        private InvocationBuilder(String mserviceUrl, String tenantAlias, long dataCenterId) {
            this.mserviceUrl = mserviceUrl;
            this.tenantAlias = tenantAlias;
            this.datacenterId = dataCenterId;
        }

        public InvocationBuilder clusterName(String clusterName) {
            this.clusterName = clusterName;
            return this;
        }

        public InvocationBuilder clusterNumber(String clusterNumber) {
            this.clusterNumber = clusterNumber;
            return this;
        }

        public InvocationBuilder tenantName(String tenantName) {
            this.tenantName = tenantName;
            return this;
        }

        public InvocationBuilder dataCenterName(String dataCenterName) {
            this.dataCenterName = dataCenterName;
            return this;
        }

        public InvocationBuilder dataCenterNumber(String dataCenterNumber) {
            this.dataCenterNumber = dataCenterNumber;
            return this;
        }

        public Invocation build() {
            // Each call returns a fresh Invocation holding the builder's current values, so one
            // builder can produce several instances, and later setter calls do not affect
            // instances already built.
            Invocation invocation = new Invocation(this.mserviceUrl, this.tenantAlias, this.datacenterId);
            invocation.clusterName = this.clusterName;
            invocation.clusterNumber = this.clusterNumber;
            invocation.tenantName = this.tenantName;
            invocation.dataCenterName = this.dataCenterName;
            invocation.dataCenterNumber = this.dataCenterNumber;

            return invocation;
        }

    }

    @Override
    public String toString() {
        // Lists only the three identifying values; the access token and the descriptive names and
        // numbers are left out of the text.
        return "Invocation{" +
                "mserviceUrl='" + mserviceUrl + '\'' +
                ", tenantAlias='" + tenantAlias + '\'' +
                ", dataCenterId=" + dataCenterId +
                '}';
    }
}
