// Stand-in for Firebase Auth (com.google.firebase:firebase-auth): accounts kept in memory for the
// life of the process, no server. Tasks are already complete; state listeners are posted to the
// main looper.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final List<FirebaseUser> accounts = new ArrayList<>();
    private final List<AuthStateListener> listeners = new ArrayList<>();
    private FirebaseUser currentUser;

    public interface AuthStateListener {
        void onAuthStateChanged(FirebaseAuth auth);
    }

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Fails if an account already has this e-mail; otherwise makes it and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(String email, String password) {
        // No e-mail format or six-character password check here; Firebase rejects both with
        // FirebaseAuthException subclasses.
        if (findByEmail(email) != null) {
            return fail("An account with this e-mail address already exists.");
        }
        FirebaseUser user = new FirebaseUser(newUid(), "password", null, email, password);
        accounts.add(user);
        return signIn(user);
    }

    /** Fails for an unknown e-mail or a wrong password. */
    public Task<AuthResult> signInWithEmailAndPassword(String email, String password) {
        FirebaseUser user = findByEmail(email);
        if (user == null) {
            return fail("No account exists for this e-mail address.");
        }
        if (!user.password.equals(password)) {
            return fail("The password is wrong.");
        }
        return signIn(user);
    }

    /** E-mail: as signInWithEmailAndPassword. Google/Facebook: the token's account, made once. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        if (credential.provider.equals("password")) {
            return signInWithEmailAndPassword(credential.id, credential.secret);
        }
        for (FirebaseUser user : accounts) {
            if (user.provider.equals(credential.provider) && user.token.equals(credential.id)) {
                return signIn(user);
            }
        }
        FirebaseUser user =
                new FirebaseUser(newUid(), credential.provider, credential.id, credential.email, null);
        user.displayName = credential.name;
        accounts.add(user);
        return signIn(user);
    }

    public void signOut() {
        currentUser = null;
        notifyListeners();
    }

    /** The listener is called once now and after every sign-in and sign-out. */
    public void addAuthStateListener(AuthStateListener listener) {
        listeners.add(listener);
        post(listener);
    }

    public void removeAuthStateListener(AuthStateListener listener) {
        listeners.remove(listener);
    }

    void remove(FirebaseUser user) {
        accounts.remove(user);
        if (currentUser == user) {
            signOut();
        }
    }

    private Task<AuthResult> signIn(FirebaseUser user) {
        currentUser = user;
        notifyListeners();
        return succeed(() -> user);
    }

    private FirebaseUser findByEmail(String email) {
        for (FirebaseUser user : accounts) {
            if (user.provider.equals("password") && user.email.equalsIgnoreCase(email)) {
                return user;
            }
        }
        return null;
    }

    private void notifyListeners() {
        for (AuthStateListener listener : listeners) {
            post(listener);
        }
    }

    /** A listener removed before the post runs is not called. */
    private void post(AuthStateListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listeners.contains(listener)) {
                listener.onAuthStateChanged(this);
            }
        });
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }

    static <T> Task<T> succeed(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        source.setResult(result);
        return source.getTask();
    }

    /** A failed Task whose exception's localizedMessage is the given text. */
    static <T> Task<T> fail(String message) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        // A plain Exception here; real failures are FirebaseAuthException subclasses with
        // getErrorCode().
        source.setException(new Exception(message));
        return source.getTask();
    }
}
