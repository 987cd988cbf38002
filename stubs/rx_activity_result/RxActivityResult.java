/*
 * Stand-in for RxActivityResult, which no package registry serves. Written from the app's calls:
 * on(activity).startIntent(intent) starts the intent for a result from that activity, through a
 * headless fragment it adds there, and emits the answer as an RxJava 2 Observable of Result.
 */
package rx_activity_result;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxActivityResult {
	static Application application;

	public static void register(Application app) {
		application = app;
	}

	public static Builder on(FragmentActivity activity) {
		return new Builder(activity);
	}

	public static class Builder {
		private final FragmentActivity activity;

		Builder(FragmentActivity activity) {
			this.activity = activity;
		}

		public Observable<Result> startIntent(Intent intent) {
			return Observable.create(emitter -> {
				ResultFragment fragment = new ResultFragment();
				fragment.intent = intent;
				fragment.emitter = emitter;
				activity.getSupportFragmentManager().beginTransaction().add(fragment, null)
						.commitAllowingStateLoss();
			});
		}
	}

	public static class ResultFragment extends Fragment {
		Intent intent;
		ObservableEmitter<Result> emitter;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			if (intent != null) {
				startActivityForResult(intent, 1);
			}
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			if (emitter != null) {
				emitter.onNext(new Result(resultCode, data));
				emitter.onComplete();
			}
			getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
		}
	}
}
