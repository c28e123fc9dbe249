/*
 * Base activity for the app's screens. It binds to the shared Backend in onCreate and unbinds in
 * onDestroy, and it reports app activation and deactivation for Facebook events on resume and
 * pause. It manages tagged progress dialogs through LoaderViewManager, and text lookups go through
 * Application.getString. getLoaderView gives a no-op stub once the activity is finishing, and
 * finish dismisses all loaders first.
 */
package com.peldafen.passenger.base;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.TypedValue;

import androidx.appcompat.app.AppCompatActivity;

import androidx.core.util.Pair;

import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.api.GoogleApiClient;
import com.kaopiz.kprogresshud.KProgressHUD;
import com.peldafen.passenger.R;
import com.peldafen.passenger.data.managers.Backend;

import java.util.ArrayList;

public class BaseActivity extends AppCompatActivity {

    private LoaderViewManager mLoaderViewManager;
    /**
     * Holds four animation resource ids in this order: fragment enter, exit, back-stack enter,
     * back-stack exit. It is filled in onCreate.
     */
    public ArrayList animlist;

    @Override
    public void finish() {
        // Dismisses every open loader before the activity goes away. After this point
        // getLoaderView returns the stub, because isFinishing is true.
        getLoaderView().hideAll();
        super.finish();
    }

    public String getString(String strkey) {
        return Application.getSharedInstance().getString(strkey);
    }

    /**
     * Creates the manager lazily. Once the activity is finishing it returns the no-op stub, so
     * late show calls do nothing.
     */
    public ILoaderViewManager getLoaderView() {
        if (isFinishing()) {
            return LoaderViewManager.STUB;
        }
        if (mLoaderViewManager == null) {
            mLoaderViewManager = new LoaderViewManager(this);
        }
        return mLoaderViewManager;
    }

    @Override
    protected void onDestroy() {
        Backend.getDefault().unbind(this);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppEventsLogger.deactivateApp(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        AppEventsLogger.activateApp(this);

    }

    /**
     * Returns true when there is an active network that is connected or connecting; false when
     * there is none.
     */
    public boolean isOnline() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }

    public GoogleApiClient getGoogleApiClient(){
        return null;
    }

    public interface ILoaderViewManager {
        void show(String tag, String msg);

        void hide(String tag);

        void hideAll();

        boolean isShowing(String tag);

    }

    /**
     * Keeps a list of (tag, dialog) pairs. Each tag has at most one open dialog, because show
     * first hides any dialog with the same tag.
     */
    public static class LoaderViewManager implements ILoaderViewManager {

        /**
         * Does nothing and reports nothing showing; getLoaderView returns it for a finishing
         * activity.
         */
        static ILoaderViewManager STUB = new ILoaderViewManager() {
            @Override
            public void show(String tag, String msg) {

            }

            @Override
            public void hide(String tag) {

            }

            @Override
            public void hideAll() {

            }

            @Override
            public boolean isShowing(String tag) {
                return false;
            }
        };

        private final BaseActivity activity;

        /**
         * The constructor replaces this default with the black color resource given a fixed alpha.
         */
        protected int windowColor = 0x80000000;

        LoaderViewManager(BaseActivity activity) {
            this.activity = activity;
            TypedValue typedValue = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.colorAccent, typedValue, true);
            windowColor = activity.getResources().getColor(R.color.black);
            // make sure alpha is set
            windowColor &= 0x00FFFFFF;
            windowColor |= 0xD0000000;
        }

        ArrayList<Pair<String, KProgressHUD>> loaders = new ArrayList<>();

        public int getWindowColor() {
            return windowColor;
        }

        @Override
        public void show(String tag, String msg) {
            // Closes any dialog already open under this tag, so repeated calls with one tag leave
            // a single dialog.
            hide(tag);
            KProgressHUD loader = KProgressHUD.create(activity);
            loader.setStyle(KProgressHUD.Style.SPIN_INDETERMINATE);
            if (msg != null)
                loader.setLabel(msg);
            // The user cannot dismiss the dialog; only hide or hideAll close it.
            loader.setCancellable(false);
            loader.setAnimationSpeed(1);
            loader.setWindowColor(windowColor);
            loader.setDimAmount(0.5f);
            loader.show();
            loaders.add(new Pair<>(tag, loader));
        }

        /**
         * Dismisses and removes the first dialog with this tag; an unknown tag does nothing.
         */
        @Override
        public void hide(String tag) {

            Pair<String, KProgressHUD> find = null;
            for (Pair<String, KProgressHUD> l : loaders) {
                if (l.first.equals(tag)) {
                    l.second.dismiss();
                    find = l;
                    break;
                }
            }
            if (find != null) {
                loaders.remove(find);
            }

        }

        @Override
        public void hideAll() {
            for (Pair<String, KProgressHUD> l : loaders) {
                l.second.dismiss();
            }
            // Clearing after the loop avoids changing the list while it is being iterated.
            loaders.clear();
        }

        @Override
        public boolean isShowing(String tag) {
            for (Pair<String, KProgressHUD> l : loaders) {
                if (l.first.equals(tag)) {
                    return true;
                }
            }
            return false;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Backend.getDefault().bind(this);

        animlist = new ArrayList();
        animlist.add(R.anim.fragment_enter);
        animlist.add(R.anim.fragment_exit);
        animlist.add(R.anim.fragment_enter_backstack);
        animlist.add(R.anim.fragment_exit_backstack);
    }
}
