package com.sylatix.mpsdk.remotemanagement.json.encrypted;

import com.sylatix.upgrade.utils.json.NullTransformer;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSON;
import flexjson.JSONDeserializer;
import flexjson.JSONSerializer;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;

/**
 * The CMS-D response POJO.
 *
 */
public class CmsDResponse {

    /**
     * The Encrypted data.
     */
    @JSON(name = "encryptedData")
    private String encryptedData;
    /**
     * The Error code.
     */
    @JSON(name = "errorCode")
    private String errorCode;
    /**
     * The Error description.
     */
    @JSON(name = "errorDescription")
    private String errorDescription;

    private final LogUtils mLogUtils = LogUtils
            .getInstance("REMOTE MANAGEMENT");

    /**
     * Value of cms d response.
     *
     * @param json the json
     * @return the cms d response
     */
    public static CmsDResponse valueOf(final byte[] json) {
        // The bytes are decoded with the platform default charset. A null array throws
        // NullPointerException before any parsing.
        return new JSONDeserializer<CmsDResponse>().deserialize(
                new InputStreamReader(new ByteArrayInputStream(json)),
                CmsDResponse.class);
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
     * Gets error code.
     *
     * @return the error code
     */
    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Gets error description.
     *
     * @return the error description
     */
    public String getErrorDescription() {
        return errorDescription;
    }

    /**
     * Is success boolean.
     *
     * @return the boolean
     */
    @JSON(include = false)
    public boolean isSuccess() {
        // Success depends only on errorCode being absent. errorDescription and encryptedData play
        // no part, so a response with no fields at all counts as success.
        return errorCode == null;
    }

    /**
     * Sets encrypted data.
     *
     * @param encryptedData the encrypted data
     */
    public void setEncryptedData(final String encryptedData) {
        this.encryptedData = encryptedData;
    }

    /**
     * Sets error code.
     *
     * @param errorCode the error code
     */
    public void setErrorCode(final String errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * Sets error description.
     *
     * @param errorDescription the error description
     */
    public void setErrorDescription(final String errorDescription) {
        this.errorDescription = errorDescription;
    }

    /**
     * To json string string.
     *
     * @return the string
     */
    public String toJsonString() {
        JSONSerializer js = new JSONSerializer();
        js.exclude("*.class");
        // null fields go to NullTransformer instead of being written as JSON null.
        js.transform(new NullTransformer(), Void.TYPE);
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
        new StringBuilder("CmsDResponse{errorCode='").append(errorCode).append('\'')
                .append(", errorDescription='").append(errorDescription).append('\'')
                .append(", encryptedData='").append(encryptedData).append('\'').append('}');
        return CmsDResponse.class.getSimpleName();
    }

}
