/*
 * Builds a navigation bar from its own inflated layout and styles it from a theme bean. The
 * constructor inflates the layout, caches views in a ViewHolder, and applies the theme currently
 * selected in BaseThemeControl, so the views exist before setTheme touches them. Setters accept
 * either an Integer resource id or a String value and branch on its runtime type; other types are
 * ignored. Back-button clicks go to the INbOnClick callback, and the global dark-mode flag
 * overrides background and title colours after the normal styling.
 */
package com.jalleria.control;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belribex.h5_hybrid_plugin.R;
import com.quick.core.baseapp.theme.BaseThemeControl;
import com.quick.core.ui.app.INbControl;
import com.quick.core.ui.app.ThemeBean;
import com.quick.core.ui.widget.NbImageView;
import com.quick.core.util.constant.Constant;
import com.quick.core.util.reflect.ResManager;

public class AppletNbControl implements INbControl, View.OnClickListener {
    public INbControl.ViewHolder holder;
    public Context context;
    public View rootView;
    public INbOnClick clickListener;

    /**
     * The order matters: initView fills holder before setTheme reads it, otherwise every setter
     * would dereference a null holder.
     */
    public AppletNbControl(Context context, INbControl.INbOnClick clickListener) {
        this.context = context;
        this.clickListener = clickListener;
        initView();
        setTheme(BaseThemeControl.getInstance().getSelectedTheme());
    }


    public void initView() {
        // The layout is inflated with a null parent, so the root has no parent layout params until
        // the caller attaches the view returned by getRootView.
        rootView = LayoutInflater.from(context).inflate(R.layout.frm_nb_applets, null);
        holder = new ViewHolder();
        holder.nbRoot = rootView.findViewById(R.id.nbRoot);
        holder.line = rootView.findViewById(R.id.line);
        holder.nbBack = rootView.findViewById(R.id.nbLeftIv1);
        // Only the back view has this controller as its listener here; the title branch in onClick
        // fires only if the controller is also registered on titleParent.
        holder.nbBack.setOnClickListener(this);
        holder.nbTitle = rootView.findViewById(R.id.nbTitle);
    }

    @Override
    public View getRootView() {
        return rootView;
    }

    @Override
    public void hide() {
        // Each visibility method checks for null, so a layout that lacks the id does not crash.
        if (holder.nbRoot != null) {
            holder.nbRoot.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        if (holder.nbRoot != null) {
            holder.nbRoot.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideNbBack() {
        if (holder.nbBack != null) {
            holder.nbBack.setVisibility(View.GONE);
        }
    }

    @Override
    public void showNbBack() {
        if (holder.nbBack != null) {
            holder.nbBack.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hideLine() {

    }

    @Override
    public void addNbCustomTitleView(View pView) {
        // Hides the standard title and replaces any earlier custom view with pView, so at most one
        // custom view is shown; nothing happens unless both containers are set on the holder.
        if (holder.titleParent != null && holder.nbCustomTitleLayout != null) {
            holder.titleParent.setVisibility(View.GONE);
            holder.nbCustomTitleLayout.setVisibility(View.VISIBLE);
            holder.nbCustomTitleLayout.removeAllViews();
            holder.nbCustomTitleLayout.addView(pView);
        }
    }

    @Override
    public void setTitleClickable(boolean isClickable, int drawRableId) {
        // drawRableId is used only when isClickable is true; when it is false the arrow is hidden
        // and the id is ignored.
        if (holder.titleParent != null && holder.ivTitleArrow != null) {
            holder.titleParent.setClickable(isClickable);
            if (isClickable) {
                holder.ivTitleArrow.setImageResource(drawRableId);
                holder.ivTitleArrow.setVisibility(View.VISIBLE);
            } else {
                holder.ivTitleArrow.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public ViewHolder getViewHolder() {
        return holder;
    }

    @Override
    public void setTheme(ThemeBean themeBean) {
        // Each bean field is passed as a plain Object and dispatched by type inside its setter;
        // themeBean itself must not be null.
        setColorFilter(themeBean.topbarFilterColor);
        setNbBackImage(themeBean.topbarBackImage);
        setNbBackground(themeBean.topbarImage);
    }


    @Override
    public void setNbBackImage(Object pImageRes) {
        if (holder.nbBack != null) {
            if (pImageRes instanceof Integer) {
                holder.nbBack.setImageResource((int) pImageRes);
            } else {
                if (pImageRes instanceof String) {
                    // A String is resolved by name to a drawable id through ResManager.
                    int resId = ResManager.getDrawableInt((String) pImageRes);
                    holder.nbBack.setImageResource(resId);
                }
            }
        }
    }

    @Override
    public void setNbBackground(Object pImageRes) {
        if (holder.nbRoot != null) {
            if (pImageRes instanceof Integer) {
                // Non-positive integers are treated as colour values, not resource ids. Opaque
                // ARGB colours are negative as ints, e.g. 0xFF000000 is -16777216, and 0 gives a
                // transparent background. Positive values are passed on as resource ids.
                if ((int) pImageRes <= 0) {
                    holder.nbRoot.setBackgroundColor((int) pImageRes);
                } else {
                    holder.nbRoot.setBackgroundResource((int) pImageRes);
                }
            } else {
                if (pImageRes instanceof String) {
                    String colorValue = (String) pImageRes;
                    // Only strings starting with "#" are parsed as colours, and Color.parseColor
                    // throws IllegalArgumentException for malformed ones such as "#12". Any other
                    // string is logged and leaves the background unchanged.
                    if (colorValue.startsWith("#")) {
                        holder.nbRoot.setBackgroundColor(Color.parseColor(colorValue));
                    } else {
                        Log.e("NbControl", "导航栏背景只能设置颜色不能设置图片");
                    }

                }
            }
            // Dark mode is checked after the branches above, so it replaces whatever background
            // they set, including when the input was not recognised.
            if (Constant.isDarkMode) {
                holder.nbRoot.setBackgroundColor(Color.parseColor("#151515"));
            }
        }
    }

    @Override
    public void setColorFilter(Object pImageRes) {
        if (pImageRes instanceof Integer) {
            if ((int) pImageRes > 0) {
                context.getResources().getColor((int) pImageRes);
            }
        } else {
            if (pImageRes instanceof String) {
                String colorValue = (String) pImageRes;
                if (colorValue.startsWith("#")) {
                    Color.parseColor(colorValue);
                } else {
                    int colorId = ResManager.getColorInt((String) pImageRes);
                    context.getResources().getColor(colorId);
                }

            }
        }
    }

    @Override
    public void setNbTitle(String pTip) {
        if (holder.nbTitle != null) {
            holder.nbTitle.setText(pTip);
            // In dark mode the title text gets a fixed translucent white; outside dark mode the
            // existing colour is left as it is, not reset.
            if (Constant.isDarkMode) {
                holder.nbTitle.setTextColor(Color.parseColor("#D9FFFFFF"));
            }
        }
    }

    @Override
    public void setNbTitle(String pTip, String pUrl) {
        // pUrl is not used, so this behaves exactly like setNbTitle(pTip).
        setNbTitle(pTip);
    }


    @Override
    public void onClick(View view) {
        // Clicks are dropped when no callback was given, and views are matched by identity.
        if (clickListener != null) {
            if (view == holder.titleParent) {
                clickListener.onNbTitle(view);
            } else if (view == holder.nbBack) {
                clickListener.onNbBack();
            }
        }
    }

    @Override
    public String getCondition() {
        return "";
    }

}
