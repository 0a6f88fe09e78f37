/*
 * Declares one creation method per remote-management command, so callers receive ready-built
 * commands without wiring the HTTP, crypto, session and listener dependencies themselves. Callers
 * supply only the arguments specific to a command, such as a token reference, key statuses or a
 * PIN provider.
 */
package com.sylatix.mpsdk.remotemanagement.commands;

import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.remotemanagement.command.ChangeMobilePinCommand;
import com.sylatix.mpsdk.remotemanagement.command.ChangePinRequest;
import com.sylatix.mpsdk.remotemanagement.command.DeleteTokenCommand;
import com.sylatix.mpsdk.remotemanagement.command.GetSystemHealthCommand;
import com.sylatix.mpsdk.remotemanagement.command.GetTaskStatusCommand;
import com.sylatix.mpsdk.remotemanagement.command.NotifyProvisioningResultCommand;
import com.sylatix.mpsdk.remotemanagement.command.ProvisionCommand;
import com.sylatix.mpsdk.remotemanagement.command.ReplenishCommand;
import com.sylatix.mpsdk.remotemanagement.command.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;

/**
 * Factory pattern for remote managements creation.
 */

public interface RemoteRequestFactory {

    /**
     * One of two methods that take the session holder from the caller instead of using one held by
     * the implementation.
     */
    GetTaskStatusCommand createDigitizedCardRequest(SessionHolder sessionStore, String tokenReference);

    NotifyProvisioningResultCommand createDigitizedCardDataRequest(SessionHolder sessionStore,
                                                                   String tokenReference, String provisioningStatus);

    ReplenishCommand createSingleUseKeyUpdateRequest(String tokenReference,
                                                     SingleUseKeyStatus[] newStatus);

    RequestSessionCommand createResetRequest();

    /**
     * Both PIN methods take the same arguments; createChangePinRequest returns the
     * ChangePinRequest subclass.
     */
    ChangeMobilePinCommand createPinRequest(String spaId, PinDataProvider pinDataProvider);

    ChangePinRequest createChangePinRequest(String spaId, PinDataProvider pinDataProvider);

    DeleteTokenCommand createSingleUseKeyStatusRequest(String tokenReference,
                                                       SingleUseKeyStatus[] newStatus);

    ProvisionCommand createActivationRequest();

    GetSystemHealthCommand createDeleteRequest();
}
