/*
 * Process-wide holder of user data. App code writes it through the setters, and HandshakeCall
 * reads it for each ad request, possibly on another thread. Each field is volatile and replaced
 * whole, so a reader sees either its old or its new value.
 */
package com.belbelix.sdk.user;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.belbelix.sdk.mediation.Gender;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * What the app told the SDK about its user; ad requests carry it. Null clears a value.
 */
public final class UserDataStorage {
    private static final UserDataStorage INSTANCE = new UserDataStorage();

    @Nullable
    private volatile Date birthday;
    @Nullable
    private volatile Gender gender;
    @NonNull
    private volatile List<String> interests = Collections.emptyList();

    private UserDataStorage() {
    }

    @NonNull
    public static UserDataStorage getInstance() {
        return INSTANCE;
    }

    public void setUserBirthday(@Nullable final Date birthday) {
        // Copied because Date is mutable, so later changes to the caller's Date don't reach the
        // stored value.
        this.birthday = birthday == null ? null : new Date(birthday.getTime());
    }

    public void setUserGender(@Nullable final Gender gender) {
        this.gender = gender;
    }

    public void setUserInterests(@Nullable final Collection<String> interests) {
        // Example: a set of two interests becomes an unmodifiable list of those two. Null becomes
        // the empty list, so the getter never returns null.
        this.interests = interests == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(new ArrayList<>(interests));
    }

    @Nullable
    public Date getUserBirthday() {
        return birthday;
    }

    @Nullable
    public Gender getUserGender() {
        return gender;
    }

    @NonNull
    public List<String> getUserInterests() {
        return interests;
    }
}
