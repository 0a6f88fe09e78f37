package com.sylatix.mpsdk.remotemanagement.json.encrypted;

import com.sylatix.mpsdk.utils.json.NativeByteArrayObjectFactory;
import com.sylatix.mpsdk.utils.json.NativeByteArrayTransformer;
import com.sylatix.upgrade.utils.json.NullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.util.Arrays;

/**
 * The CMS-D request POJO.
 *
 */
public class CmsDRequest {

    /**
     * Authentication Code.
     */
    @JSON(name = "authenticationCode")
    private byte[] authenticationCode;

    /**
     * Mobile keyset ID.
     */
    @JSON(name = "mobileKeysetId")
    private String mobileKeysetId;

    /**
     * Encrypted data.
     */
    @JSON(name = "encryptedData")
    private String encryptedData;

    private final LogUtils mLogUtils = LogUtils
            .getInstance("REMOTE MANAGEMENT");

    /**
     * Build as json the string.
     *
     * @return the string
     */
    public String buildAsJson() {
        // Excluding *.class keeps flexjson's class property out of the request body.
        JSONSerializer js = new JSONSerializer();
        js.exclude("*.class");
        // A shallow flexjson serialize leaves arrays out, so authenticationCode must be included
        // explicitly or it would be missing from the request.
        js.include("authenticationCode");
        // byte[] values go through NativeByteArrayTransformer rather than a JSON number array.
        // valueOf reads them back with the matching NativeByteArrayObjectFactory.
        js.transform(new NativeByteArrayTransformer(), byte[].class);
        // flexjson passes null values with type Void.TYPE, so this transformer applies to unset
        // fields, which NullTransformer handles instead of writing them as null.
        js.transform(new NullTransformer(), Void.TYPE);
        return js.serialize(this);
    }

    /**
     * Gets authentication code.
     *
     * @return the authentication code
     */
    public byte[] getAuthenticationCode() {
        return authenticationCode;
    }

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
    public String getMobileKeysetId() {
        return mobileKeysetId;
    }

    /**
     * Sets authentication code.
     *
     * @param authenticationCode the authentication code
     * @return this request
     */
    public CmsDRequest setAuthenticationCode(final byte[] authenticationCode) {
        // Setters return this so a request can be built in one chained expression.
        this.authenticationCode = authenticationCode;
        return this;
    }

    /**
     * Sets encrypted data.
     *
     * @param encryptedData the encrypted data
     * @return this request
     */
    public CmsDRequest setEncryptedData(final String encryptedData) {
        this.encryptedData = encryptedData;
        return this;
    }

    /**
     * Sets mobile keyset id.
     *
     * @param mobileKeysetId the mobile keyset id
     * @return this request
     */
    public CmsDRequest setMobileKeysetId(final String mobileKeysetId) {
        this.mobileKeysetId = mobileKeysetId;
        return this;
    }

    @Override
    public String toString() {
        // The detailed text is built but not returned; only the class name is exposed
        new StringBuilder("CmsDRequest{mobileKeysetId='").append(mobileKeysetId).append('\'')
                .append(", authenticationCode=")
                .append(Arrays.toString(authenticationCode))
                .append(", encryptedData='").append(encryptedData).append('\'').append('}');
        return CmsDRequest.class.getSimpleName();
    }

    /**
     * Value of cms d request.
     *
     * @param json the json
     * @return the cms d request
     */
    public static CmsDRequest valueOf(final String json) {
        // Only authenticationCode needs the byte-array factory. The other two fields are plain
        // strings.
        return new JSONDeserializer<CmsDRequest>().use(
                new NativeByteArrayObjectFactory(), "authenticationCode")
                .deserialize(json, CmsDRequest.class);
    }

}
