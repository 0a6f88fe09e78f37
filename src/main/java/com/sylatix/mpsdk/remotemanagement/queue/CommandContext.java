package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.command.RequestSessionCommand;

/**
 * Gives the command queue the request that opens a session.
 */
public interface CommandContext {
    RequestSessionCommand createRequestSessionCommand();
}
