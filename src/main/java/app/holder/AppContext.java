/*
 * Keeps the Application in a static volatile field: init2, called on the singleton from
 * getInstance, stores it, and getApplication returns it or throws IllegalStateException while it
 * is still null.
 */
package app.holder;

import android.app.Application;

public class AppContext {

    public static volatile Application application;


    /**
     * A null argument is ignored; any non-null one ends up stored, whether or not it equals the
     * current value.
     */
    public void init2(Application application) {
        if (application == null) return;
        if (this.application == null) {
            this.application = application;
        } else {
            if (this.application.equals(application)) return;
            this.application = application;
        }
    }

    public static Application getApplication() {
        if (application != null) {
            return application;
        }
        throw new IllegalStateException("App::Init::Invoke init(context) first!");
    }

    public static volatile AppContext instance;

    public static AppContext getInstance() {
        if (instance == null) {
            synchronized (AppContext.class) {
                if (instance == null) {
                    instance = new AppContext();
                }
            }
        }
        return instance;
    }

}
