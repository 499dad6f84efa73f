/*
 * Lifecycle and error-reporting contract that CriticalErrorManager implements.
 */
package com.nornera.android.core.log;

import com.nornera.android.core.Module;

public interface ErrorNotifier
{

    void start();

    void stop();

    void notifyError(String tag, Throwable throwable, Module module);

}
