package com.sylatix.mpsdk.implementation;

import android.app.Application;
import android.content.Context;

import com.sylatix.mpsdk.interfaces.McbpInitializer;
import com.sylatix.mpsdk.utils.log.LogUtils;

/**
 * Library entry point. It also acts as the context provider handed to each initializer it creates.
 */
class MasterCardMobilePaymentLibraryImpl implements MasterCardMobilePaymentLibrary, ContextProvider {

    /**
     * Local instance of the Log object.
     */
    private LogUtils logger = LogUtils.getInstance("SDK | " + MasterCardMobilePaymentLibraryImpl.class.getName());
    private Application application;


    /**
     * Constructor
     *
     * @param application {@link android.app.Application} instance. A reference is kept so that
     *                    {@link MasterCardMobilePaymentLibraryImpl#getContext()} returns the Application Context
     */
    public MasterCardMobilePaymentLibraryImpl(Application application) {
        this.application = application;
    }

    @Override
    public final Context getContext() {
        // Returns the application context rather than the Application object given to the
        // constructor.
        return application.getApplicationContext();
    }

    @Override
    public McbpInitializer getMcbpInitializer() {
        // A new initializer is built on every call; none is cached.
        return new McbpInitializerImpl(this);
    }
}
