package com.sylatix.mpsdk.remotemanagement.json.encrypted;

import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

/**
 * Entity for the CMS-D push notification.
 *
 */
public class CmsDPushNotification {

    /**
     * The Mobile keyset id.
     */
    @JSON(name = "mobileKeysetId")
    private String mobileKeysetId;
    /**
     * The Response host.
     */
    @JSON(name = "responseHost")
    private String responseHost;
    /**
     * The Encrypted data.
     */
    @JSON(name = "encryptedData")
    private String encryptedData;

    private final LogUtils mLogUtils = LogUtils
            .getInstance("REMOTE MANAGEMENT");

    /**
     * Gets encrypted data.
     *
     * @return the encrypted data
     */
    public String getEncryptedData() {
        return encryptedData;
    }

    /**
     * Gets mobile keyset id.
     *
     * @return the mobile keyset id
     */
    public final String getMobileKeysetId() {
        return mobileKeysetId;
    }

    /**
     * Gets response host.
     *
     * @return the response host
     */
    public final String getResponseHost() {
        return responseHost;
    }

    /**
     * Sets encrypted data.
     *
     * @param encryptedData the encrypted data
     */
    public final void setEncryptedData(final String encryptedData) {
        this.encryptedData = encryptedData;
    }

    /**
     * Sets mobile keyset id.
     *
     * @param mobileKeysetId the mobile keyset id
     */
    public final void setMobileKeysetId(final String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
    }

    /**
     * Sets response host.
     *
     * @param responseHost the response host
     */
    public final void setResponseHost(final String responseHost) {
        this.responseHost = responseHost;
    }

    /**
     * To json string string.
     *
     * @return the string
     */
    public final String toJsonString() {
        // Excluding *.class keeps flexjson's class property out of the output. Unlike
        // CmsDResponse, null fields are not suppressed here and are written as JSON null.
        JSONSerializer js = new JSONSerializer();
        js.exclude("*.class");
        return js.serialize(this);
    }

    /**
     * To string string.
     *
     * @return the class name
     */
    @Override
    public String toString() {
        // The detailed text is built but not returned; only the class name is exposed
        new StringBuilder("CmsDPushNotification{responseHost='").append(responseHost)
                .append('\'').append(", mobileKeysetId='").append(mobileKeysetId).append('\'')
                .append(", encryptedData='").append(encryptedData).append('\'').append('}');
        return CmsDPushNotification.class.getSimpleName();
    }

    /**
     * Value of cms d push notification.
     *
     * @param json the json
     * @return the cms d push notification
     */
    public static CmsDPushNotification valueOf(final String json) {
        // Fields are filled through the setters and matched by their @JSON names. All three are
        // strings, so no object factory is needed.
        return new JSONDeserializer<CmsDPushNotification>()
                .deserialize(json, CmsDPushNotification.class);
    }

}
