/*
 * Shared base for this network's adapters, keeping the Context and MediationLogger given by each
 * subclass constructor in final, package-visible fields.
 */
package com.privito.sdk.mediation.nornera;

import android.content.Context;
import android.support.annotation.NonNull;

import com.privito.sdk.mediation.MediationLogger;

abstract class NorneRaMediationAdapter {
    @NonNull final Context context;
    @NonNull final MediationLogger mediationLogger;

    NorneRaMediationAdapter(@NonNull Context context, @NonNull MediationLogger mediationLogger) {
        this.context = context;
        this.mediationLogger = mediationLogger;
    }
}
