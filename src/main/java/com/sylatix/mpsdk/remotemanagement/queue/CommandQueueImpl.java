/*
 * Runs remote requests one at a time, in order, from a blocking deque on a background worker
 * thread. enqueue drops a request equal to one already waiting and returns that request's id. Any
 * addition to the deque starts a QueueWorker if none is running. Before each take, the worker
 * waits on a single-permit semaphore. A request that asks to wait for a session keeps the permit,
 * and executePendingRequests or cancelAll gives it back. After each send, the request's state
 * picks what happens next: retry at the head, cancel everything, clear the session and requeue, or
 * move to commandList.
 */
package com.sylatix.mpsdk.remotemanagement.queue;

import com.sylatix.mpsdk.remotemanagement.command.RequestSessionCommand;
import com.sylatix.mpsdk.remotemanagement.commands.RemoteRequest;
import com.sylatix.mpsdk.remotemanagement.session.SessionHolder;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CommandQueueImpl implements CommandQueue {
    private final LogUtils log =
            LogUtils.getInstance("REMOTE MANAGEMENT | " +
                    CommandQueueImpl.class.getName());

    /**
     * True while a worker loop runs; compareAndSet in run stops a second started thread from
     * looping as well.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Longest pause waiting for the permit; after it the worker takes the next request anyway.
     */
    long timeoutMinutes = 30;

    CommandContext sessionProvider;

    private final CommandDeque commandDeque;

    Semaphore sessionPermit;

    /**
     * Requests that left the queue, finished or cancelled; only appended to in this class.
     */
    final LinkedList<RemoteRequest> commandList;

    SessionHolder session;
    private RemoteRequest currentCommand;
    /**
     * Set only on INVALIDATE_SESSION_AND_TRY_AGAIN, to the failing request's error code.
     */
    private String lastErrorCode;

    public CommandQueueImpl(CommandContext sessionProvider, SessionHolder session) {
        this.sessionProvider = sessionProvider;
        this.session = session;
        this.commandDeque = new CommandDeque();
        this.commandList = new LinkedList<>();
        this.sessionPermit = new Semaphore(1);
    }

    private final class CommandDeque extends LinkedBlockingDeque<RemoteRequest> {

        /**
         * Retries go here so they run before any other waiting request; the worker blocks in
         * take(), so starting it before adding is harmless.
         */
        public void pushToHead(RemoteRequest remoteRequest) {
            if (!running.get()) {
                new QueueWorker().start();
            }
            log.logDebug("Adding to head of Queue "+ remoteRequest.getUrl());
            super.addFirst(remoteRequest);
        }

        @Override
        public boolean add(RemoteRequest RemoteRequest) {
            return enqueue(RemoteRequest);
        }

        @Override
        public void addFirst(RemoteRequest RemoteRequest) {
            pushToHead(RemoteRequest);
        }

        public boolean enqueue(RemoteRequest RemoteRequest) {
            if (!running.get()) {

                new QueueWorker().start();
            }
            log.logDebug("Adding to Queue "+ RemoteRequest.getUrl());

            return super.add(RemoteRequest);
        }

    }

    /**
     * Locks the queue instance, since both the worker thread and cancelAll append.
     */
    private synchronized void addToCommandList(RemoteRequest request){
        commandList.add(request);
    }

    /**
     * Check and see if the SAME command already exists in deque
     *
     * @return the queued command equal to the given one, or null if there is none
     */
    private RemoteRequest findDuplicate(RemoteRequest request) {

        // Uses the same lock cancelAll holds while draining; only waiting requests are compared,
        // not the one currently running.
        synchronized (commandDeque) {
            for (RemoteRequest command : commandDeque) {
                if (command.equals(request)) {
                    request.setStatusCode(CommandState.DUPLICATE);
                    log.logDebug("Duplicate Command not added to queue " + request.getUrl());
                    return command;
                }
            }

            return null;
        }
    }

    private void processCommand(RemoteRequest request) {
        if(request == null) return;
        // send() runs on the worker thread and leaves the state and actions that the branches
        // below read.
        request.send();

        // SUCCESS or COMPLETED uses the request status; any other state uses the error action.
        if (needsSession(request)) {
            CommandStatus commandAction = request.getRequestStatus();
            log.logDebug("Command "+ request.getUrl());
            log.logDebug("recommended action= " +commandAction);
            switch (commandAction) {
                // The permit was released just before take(), so this acquire succeeds at once and
                // takes it. The next loop's tryAcquire then waits until executePendingRequests() releases it
                // or timeoutMinutes pass.
                case WAIT_FOR_SESSION:
                    try {
                        sessionPermit.availablePermits();
                        sessionPermit.acquire();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    addToCommandList(request);
                    break;
            }
        } else {
            ErrorAction commandAction = request.getNextAction();
            log.logDebug("Command "+ request.getUrl());
            log.logDebug("recommended action= " +commandAction);
            switch (commandAction) {
                case RETRY:
                    try {
                        log.logDebug("retry interval " + request.getRetryDelay());
                        // The sleep blocks the worker, so the whole queue waits out the retry
                        // delay.
                        Thread.sleep(request.getRetryDelay());
                    } catch (InterruptedException e) {

                    }
                    commandDeque.pushToHead(request);
                    break;
                case CLEAR_QUEUE:
                    // currentCommand still refers to this request here, so cancelAll cancels it
                    // along with everything waiting.
                    cancelAll();
                    break;
                case INVALIDATE_SESSION_AND_TRY_AGAIN:
                    lastErrorCode = request.getErrorCode();
                    log.logDebug("error code= " +lastErrorCode );
                    // Clearing the session makes the worker send a session request before the next
                    // retryable command; a request that is not retryable is dropped without going
                    // to commandList.
                    session.clear();
                    if (request.isRetryable()) {
                        commandDeque.enqueue(request);
                        break;
                    }
                    break;

                default:
                    addToCommandList(request);
                    break;
            }
        }
    }

    private synchronized boolean needsSession(RemoteRequest command) {
        // True only for the SUCCESS and COMPLETED states.
        return command.getStatusCode() == CommandState.SUCCESS ||
                command.getStatusCode() == CommandState.COMPLETED;
    }

    private void getNextAction() {

        // Releasing only at zero keeps at most one permit; after WAIT_FOR_SESSION took it, 0
        // becomes 1 and the worker's tryAcquire returns.
        if (sessionPermit.availablePermits() == 0) {
            sessionPermit.release();
        }
    }

    @Override
    public synchronized String enqueue(RemoteRequest remoteRequest) {

        // A null request is not queued and gets an empty id.
        if (remoteRequest == null) return ("");

        RemoteRequest duplicate = findDuplicate(remoteRequest);

        if (duplicate != null) {
            // The new request is not queued; the caller receives the waiting request's id.
            return duplicate.getRequestId();
        }
        commandDeque.enqueue(remoteRequest);
        return remoteRequest.getRequestId();
    }

    @Override
    public void executePendingRequests() {
        // unblock client thread
        log.logDebug("onSessionArrived availablePermits= "+sessionPermit.availablePermits());
        getNextAction();
        log.logDebug("onSessionArrived availablePermits= "+sessionPermit.availablePermits());
    }

    @Override
    public synchronized void cancelAll() {

        synchronized (commandDeque) {

            if (currentCommand != null) {
                // The running request gets zero retries and is cancelled but is not added to
                // commandList; waiting ones are cancelled and moved there.
                currentCommand.setRetriesLeft(0);
                currentCommand.cancel();
                currentCommand = null;
            }

            Iterator<RemoteRequest> iterator = commandDeque.iterator();
            while (iterator.hasNext()) {
                RemoteRequest command = iterator.next();
                command.cancel();
                addToCommandList(command);
            }
            commandDeque.clear();
        }

        // Gives the permit back so a worker paused for a session does not keep waiting.
        getNextAction();
    }

    @Override
    public RemoteRequest getCurrentRequest() {

        // Written by the worker thread and null between commands.
        return currentCommand;
    }

    @Override
    public synchronized String getCurrentRequestId() {
        if (currentCommand != null) {
            return currentCommand.getRequestId();
        }
        // A literal "NULL" string when nothing runs.
        return "NULL";
    }

    @Override
    public int getPendingCount() {
        return commandDeque.size();
    }

    private final class QueueWorker extends Thread {
        @Override
        public final void run() {

            if (!running.compareAndSet(false, true)) return;

            while (running.get()) {

                try {
                    sessionPermit.availablePermits();

                    // The result is ignored; if acquired, the count goes 1 to 0 and back to 1, and
                    // on timeout it goes 0 to 1, so one permit remains either way.
                    sessionPermit.tryAcquire(timeoutMinutes, TimeUnit.MINUTES);

                    sessionPermit.release();
                    currentCommand = commandDeque.take();
                    log.logDebug("mCurrentCommand = " + currentCommand.getUrl());
                    if (currentCommand.isRetryable()) {

                        // With no valid session, a session request and then this request go to the
                        // tail behind anything already waiting.
                        if (session.getSession() == null || !session.getSession().isValid()) {
                            RequestSessionCommand sessionCmd = sessionProvider.createRequestSessionCommand();

                            commandDeque.enqueue(sessionCmd);
                            commandDeque.enqueue(currentCommand);
                        }
                        else {
                            processCommand(currentCommand);
                        }
                    } else {
                        processCommand(currentCommand);
                    }
                    currentCommand = null;
                } catch (RuntimeException ex) {
                    log.logDebug("Command failed " + ex);
                    currentCommand = null;
                } catch (InterruptedException ex) {
                    // Interruption ends the loop, and clearing running lets the next enqueue start
                    // a new worker.
                    running.set(false);
                }
            }
        }
    }
}
