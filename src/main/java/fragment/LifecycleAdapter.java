/*
 * Supplies empty onStart, onStop and onDestroy so subclasses override only what they need; onPause
 * stays abstract.
 */
package fragment;

public abstract class LifecycleAdapter implements LifecycleListener{


    @Override
    public void onStart() {
        
    }

    @Override
    public void onStop() {
        
    }

    @Override
    public void onDestroy() {
        
    }
}
