package cn.nornetro.app;

import android.view.View;
import android.widget.ImageView;
import android.widget.SimpleAdapter;

/**
 * Binds the "ResultIcon" of a result row: -1 hides the image, any other value is the drawable
 * shown. Every other view is left to SimpleAdapter.
 */
public class ItemShowViewBinder implements SimpleAdapter.ViewBinder {

	@Override
	public boolean setViewValue(View view, Object data, String textRepresentation) {
		if (view.getId() != R.id.ResultIcon) {
			return false;
		}
		int resId = (Integer) data;
		if (resId == -1) {
			view.setVisibility(View.INVISIBLE);
		} else {
			view.setVisibility(View.VISIBLE);
			((ImageView) view).setImageResource(resId);
		}
		return true;
	}
}
