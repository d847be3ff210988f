/*
 * Binds float entries to rows that show the app title and a delete control. A delete slides the
 * row out, then after the animation removes the bean from the displayed list and from
 * FloatWindowManager.cachedBeans, and sends the new cache size to the activity's handler under
 * MSG_WHAT_SIZE_CHANGE. When the list becomes empty, the float is hidden inside the H5 container;
 * otherwise the activity is finished and the float closed.
 */
package com.quick.jsbridge.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.jsbridge.bean.FloatBean;
import com.quick.jsbridge.manager.FloatWindowManager;

import java.util.List;

public class FloatDetailAdapter extends ArrayAdapter<FloatBean> {
    private final int resourceId;
    /**
     * The same instance handed to ArrayAdapter and held by the activity, so removals here change
     * what getItem, the row count and item clicks see.
     */
    private List<FloatBean> mData;
    private final Activity mActivity;
    private final Handler mHandler;

    public FloatDetailAdapter(Activity activity, int resource, List<FloatBean> mData, Handler mHandler) {
        super(activity, resource, mData);
        this.mData = mData;
        this.resourceId = resource;
        this.mActivity = activity;
        this.mHandler = mHandler;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        FloatBean bean = getItem(position); // 获取当前项的实例
        View view;
        final ViewHolder viewHolder;
        // Recycled rows keep their ViewHolder in the tag, so the findViewById lookups run only
        // when a row is first inflated.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            view = LayoutInflater.from(getContext()).inflate(resourceId,null);
            viewHolder.appTitle = view.findViewById(R.id.app_title);
            viewHolder.appDelete = view.findViewById(R.id.float_detail_delete);
            viewHolder.layout = view.findViewById(R.id.float_dialog_detail);
            view.setTag(viewHolder); // 将ViewHolder存储在View中
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag(); // 重新获取ViewHolder
        }
        viewHolder.appTitle.setText(bean.getQuickBean().getAppTitle());


        // Set again on every bind, because a recycled row would otherwise keep the listener for
        // its old position.
        viewHolder.appDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleItemRemove(position,viewHolder.layout);

            }
        });

        return view;
    }


    private void handleItemRemove(final int position, View view) {
        // The row's bean, found again when the delay is over: an earlier delete may have moved it,
        // or removed it already.
        final FloatBean bean = mData.get(position);
        // The duration is set after the animation starts, but postDelayed reads getDuration
        // afterward, so the removal runs 200 ms later.
        Animation animation = AnimationUtils.loadAnimation(view.getContext(),android.R.anim.slide_out_right);
        view.startAnimation(animation);
        animation.setDuration(200);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A second tap on the same row posts a second runnable; once the first has deleted
                // the bean, the later one stops here.
                if (!mData.contains(bean)) {
                    return;
                }
                // Uses the bean's current index, because earlier deletes can shift `position`.
                deleteItem(mData.indexOf(bean));
                if (mData.size() == 0) {
                    if (FloatWindowManager.shared().inH5Container) {
                        FloatWindowManager.shared().onFloatHide();//隐藏浮窗
                    } else {
                        mActivity.finish();
                        FloatWindowManager.shared().onFloatClose();//关闭浮窗
                    }
                }
            }
        },animation.getDuration());
    }

    static     class ViewHolder{
        TextView appTitle;
        LinearLayout appDelete;
        LinearLayout layout;
    }

    /**
     * Reads the bean before removing it by index, then removes that same object from the shared
     * cache. Example: a cache of 3 drops to 2, so obj carries 2 and the activity refreshes its
     * controls.
     */
    void deleteItem(int index) {
        FloatBean bean = mData.get(index);
        FloatWindowManager.cachedBeans.remove(bean);
        mData.remove(index);
        notifyDataSetChanged();

        Message message = new Message();
        message.what = FloatDetailActivity.MSG_WHAT_SIZE_CHANGE;
        message.obj = FloatWindowManager.cachedBeans.size();
        mHandler.sendMessage(message);
    }

    /**
     * Adds to both the displayed list and the shared cache, then redraws.
     */
    void addItem(FloatBean bean) {
        mData.add(bean);
        FloatWindowManager.cachedBeans.add(bean);
        notifyDataSetChanged();
    }
}
