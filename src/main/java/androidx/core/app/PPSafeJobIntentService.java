/*
 * Sits between JobIntentService and its work items: dequeueWork hands back each item wrapped in
 * SafeWorkItem. Both the dequeue and the later complete() catch their exceptions and log them
 * through PPLog instead of letting them reach the service.
 */
package androidx.core.app;

import android.content.Intent;

import com.altero.pugpig.util.PPLog;

/**
 * A JobIntentService that survives the SecurityException and IllegalArgumentException some
 * Android 8+ devices throw when work is dequeued or completed after the job was stopped. It sits
 * in androidx.core.app to reach the package-private dequeueWork.
 */
public abstract class PPSafeJobIntentService extends JobIntentService {

    public PPSafeJobIntentService() {
        super();
    }

    @Override
    GenericWorkItem dequeueWork() {
        try {
            GenericWorkItem item = super.dequeueWork();
            // Every item is wrapped, so the complete() call the base class makes after the work is
            // handled always goes through the guarded path below.
            return item != null ? new SafeWorkItem(item) : null;
        } catch (SecurityException e) {
            PPLog.Log("PPSafeJobIntentService: dequeueWork failed: %s", e);
            // Null is also what the base gives when no work is left, so a failed dequeue ends the
            // current run as an empty queue would.
            return null;
        }
    }

    private static final class SafeWorkItem implements GenericWorkItem {
        private final GenericWorkItem mItem;

        SafeWorkItem(GenericWorkItem item) {
            mItem = item;
        }

        @Override
        public Intent getIntent() {
            // The intent passes through unchanged; only completion is guarded.
            return mItem.getIntent();
        }

        @Override
        public void complete() {
            try {
                mItem.complete();
            } catch (IllegalArgumentException | SecurityException e) {
                PPLog.Log("PPSafeJobIntentService: complete failed: %s", e);
            }
        }
    }
}
