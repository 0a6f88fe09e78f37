/*
 * Turns the failures the SDK meets into IWalletError values. fromException matches known exception
 * types by instanceof and uses GENERAL_ERROR for the rest. fromIDEError switches on the native
 * connector's error code, and for MotifError it first looks up the server-side error string in a
 * static map that callers can extend through addMotifErrorMapping. Every path ends in buildError,
 * so the result is always a WalletErrorImpl that keeps the source message. The one exception is
 * the final fallback, which leaves the message null.
 */
package com.fenlenix.mwalletsdk.errors;

import com.fenlenix.de.motifconnector.nativekit.error.IDEError;
import com.fenlenix.mwalletsdk.errors.impl.WalletErrorImpl;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

public class WalletErrorBuilder {

    /**
     * Server error strings that serve as keys in the lookup map below. They must match the text
     * returned by IDEError.getMotifInternalError exactly, because HashMap compares them with
     * equals.
     */
    public static final String MOTIF_AUTHENTICATION_FAILURE = "E:V_AUTHENTICATION_FAILURE";
    public static final String MOTIF_SESSION_NOT_FOUND = "E:V_SESSIONID_NOTFOUND";
    public static final String MOTIF_CARD_EXPIRED = "E:V_CARD_EXPIRED";
    public static final String MOTIF_PAYMENT_SERVER_ERROR = "E:V_PAYMENT_SERVER_ERROR";
    public static final String INVALID_DEVICE_TOKEN_ERROR = "E:V_HCEWALLET_INCORRECT_DEVICE_TOKEN";
    public static final String MOTIF_WALLET_NOT_FOUND = "E:V_HCEWALLET_WALLET_NOTFOUND";

    /**
     * Static, shared by all callers, and changeable at runtime. Two keys lead to INVALID_SESSION,
     * so several server errors can collapse into one wallet code.
     */
    private static Map<String, IWalletError.WalletErrorCode> motifErrorToWalletErrorMap = new HashMap<String, IWalletError.WalletErrorCode>() {{
        put(MOTIF_AUTHENTICATION_FAILURE, IWalletError.WalletErrorCode.INVALID_SESSION);
        put(MOTIF_SESSION_NOT_FOUND, IWalletError.WalletErrorCode.INVALID_SESSION);
        put(MOTIF_CARD_EXPIRED, IWalletError.WalletErrorCode.DIGITIZATION_DECLINED_CARD_EXPIRED);
        put(MOTIF_PAYMENT_SERVER_ERROR, IWalletError.WalletErrorCode.NOT_AVAILABLE_AT_THE_MOMENT);
        put(INVALID_DEVICE_TOKEN_ERROR, IWalletError.WalletErrorCode.INVALID_DEVICE_TOKEN);
        put(MOTIF_WALLET_NOT_FOUND, IWalletError.WalletErrorCode.WALLET_NOT_FOUND_FROM_SERVER);
    }};

    /**
     * Only static helpers live here, so the class is never instantiated.
     */
    private WalletErrorBuilder() {
    }

    public static IWalletError buildError(IWalletError.WalletErrorCode errorCode, String errorMessage) {
        return new WalletErrorImpl(errorCode, errorMessage);
    }

    /**
     * The typed match is tried first. For example, a JSONException becomes PARSING_ERROR with its
     * own message, and an IllegalStateException finds no match and becomes GENERAL_ERROR with its
     * message.
     */
    public static IWalletError fromException(Exception e) {

        IWalletError error = getMappedException(e);

        if (error != null) {
            return error;
        }

        // in any other case fallback to GENERAL_ERROR
        return buildError(IWalletError.WalletErrorCode.GENERAL_ERROR, e.getMessage());
    }

    /**
     * Returns null when the string has no mapping, including a null string, so callers have to
     * pick their own fallback, as fromIDEError does.
     */
    public static IWalletError.WalletErrorCode fromMotifError(String motifError) {
        return motifErrorToWalletErrorMap.get(motifError);
    }

    /**
     * Returns null instead of a general error so that fromException alone decides the fallback.
     * Each branch passes e.getMessage() through unchanged.
     */
    private static IWalletError getMappedException(Exception e) {
        if (e instanceof WalletNotFoundException) {
            return buildError(IWalletError.WalletErrorCode.WALLET_NOT_INITIALIZED, e.getMessage());
        } else if (e instanceof JSONException) {
            return buildError(IWalletError.WalletErrorCode.PARSING_ERROR, e.getMessage());
        } else if (e instanceof WalletCardNotFoundException) {
            return buildError(IWalletError.WalletErrorCode.CARD_NOT_PRESENT, e.getMessage());
        } else if (e instanceof PermissionRequiredException) {
            return buildError(IWalletError.WalletErrorCode.PERMISSION_REQUIRED, e.getMessage());
        } else if (e instanceof NFCNotSupportedException) {
            return buildError(IWalletError.WalletErrorCode.NFC_NOT_SUPPORTED, e.getMessage());
        } else if (e instanceof NFCNotEnabledException) {
            return buildError(IWalletError.WalletErrorCode.NFC_NOT_ENABLED, e.getMessage());
        }

        return null;
    }

    /**
     * Both session-related codes become INVALID_SESSION. The remaining cases are grouped into
     * MOTIF_ERROR, GENERAL_ERROR, NETWORK_ERROR and PARSING_ERROR, and each keeps the connector's
     * message.
     */
    public static IWalletError fromIDEError(IDEError error) {

        switch (error.getErrorCode()) {
            case NoSidError:
            case InvalidSessionError:
                return WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.INVALID_SESSION, error.getErrorMessage());

            // Worked example: an internal error of "E:V_CARD_EXPIRED" produces
            // DIGITIZATION_DECLINED_CARD_EXPIRED. An internal error with no entry in the map gets
            // null from the lookup and falls through to the plain MOTIF_ERROR below.
            case MotifError:
                IWalletError.WalletErrorCode walletErrorCode = WalletErrorBuilder.fromMotifError(error.getMotifInternalError());

                if (walletErrorCode != null) {
                    return WalletErrorBuilder.buildError(walletErrorCode, error.getErrorMessage());
                }

                return WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.MOTIF_ERROR, error.getErrorMessage());
            case InternalError:
            case PropertyNotFound:
                return WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.MOTIF_ERROR, error.getErrorMessage());
            case GenericError:
                return WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.GENERAL_ERROR, error.getErrorMessage());
            case NetworkError:
                return WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.NETWORK_ERROR, error.getErrorMessage());
            case RequestParseError:
            case ResponseParseError:
                return WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.PARSING_ERROR, error.getErrorMessage());
        }
        // in any other case fallback to GENERAL_ERROR
        return WalletErrorBuilder.buildError(IWalletError.WalletErrorCode.GENERAL_ERROR, null);

    }

    /**
     * Uses put, so registering an existing key replaces its mapping. For example, mapping
     * MOTIF_PAYMENT_SERVER_ERROR to NETWORK_ERROR changes how fromIDEError translates it from then
     * on.
     */
    public static void addMotifErrorMapping(String motifError, IWalletError.WalletErrorCode walletErrorCode) {
        motifErrorToWalletErrorMap.put(motifError, walletErrorCode);
    }
}
