/*
 * Hosts one web fragment chosen by an integer type passed in the launching intent under TYPE_KEY.
 * onCreate inflates the container layout and hands the type to openFragment. openFragment maps
 * each supported power-of-two value to a fragment class and, for some values, a bundled asset
 * page, then commits a single add transaction. The chosen fragment is kept in mAgentWebFragment so
 * key events can be offered to it first.
 */
package com.rensanor.flutterpluginxwebview.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.FrameLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rensanor.flutterpluginxwebview.R;
import com.rensanor.flutterpluginxwebview.fragment.AgentWebFragment;
import com.rensanor.flutterpluginxwebview.fragment.CustomIndicatorFragment;
import com.rensanor.flutterpluginxwebview.fragment.CustomSettingsFragment;
import com.rensanor.flutterpluginxwebview.fragment.CustomWebViewFragment;
import com.rensanor.flutterpluginxwebview.fragment.JsAgentWebFragment;
import com.rensanor.flutterpluginxwebview.fragment.JsbridgeWebFragment;

public class CommonActivity extends AppCompatActivity {

    public static final String TYPE_KEY="type_key";
    /**
     * Declared as AgentWebFragment so every variant assigned in openFragment can be held here. It
     * stays null when no fragment is added.
     */
    private AgentWebFragment mAgentWebFragment;
    private FrameLayout mFrameLayout;
    private FragmentManager mFragmentManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common);
        mFrameLayout = this.findViewById(R.id.container_framelayout);
        // A missing extra gives -1, which matches no case, so the activity shows an empty
        // container.
        int type = getIntent().getIntExtra(TYPE_KEY, -1);
        mFragmentManager = getSupportFragmentManager();
        openFragment(type);
    }

    private void openFragment(int type) {
        // Stays empty for types that load no asset page, such as 2, 4, 32 and 64.
        String targetUrl = "";
        // 页面地址写入 fragment 的参数 bundle
        Bundle bundle = new Bundle();
        // Each case adds at most one fragment to the container. The fragment is tagged with its
        // class name so it can be found again by tag.
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        switch (type) {
            case 2:
                mAgentWebFragment = AgentWebFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, AgentWebFragment.class.getName());
                break;
            case 4:
                mAgentWebFragment = AgentWebFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, AgentWebFragment.class.getName());
                break;
            case 8:
                mAgentWebFragment = AgentWebFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, AgentWebFragment.class.getName());
                targetUrl = "file:///android_asset/upload_file/uploadfile.html";
                break;
            case 16:
                mAgentWebFragment = JsAgentWebFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, JsAgentWebFragment.class.getName());
                targetUrl = "file:///android_asset/js_interaction/hello.html";
                break;
            case 32:
                mAgentWebFragment = AgentWebFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, AgentWebFragment.class.getName());
                break;
            case 64:
                mAgentWebFragment = CustomIndicatorFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, CustomIndicatorFragment.class.getName());
                break;
            case 128:
                mAgentWebFragment = CustomSettingsFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, CustomSettingsFragment.class.getName());
                break;
            case 256:
                mAgentWebFragment = AgentWebFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, AgentWebFragment.class.getName());
                targetUrl = "file:///android_asset/sms/sms.html";
                break;
            case 1024:
                mAgentWebFragment = JsbridgeWebFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, JsbridgeWebFragment.class.getName());
                targetUrl = "file:///android_asset/jsbridge/demo.html";
                break;
            case 16384:
                mAgentWebFragment = AgentWebFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, AgentWebFragment.class.getName());
                break;
            case 131072:
                mAgentWebFragment = CustomWebViewFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, CustomWebViewFragment.class.getName());
                break;
            case 262144:
                mAgentWebFragment = AgentWebFragment.getInstance(bundle);
                fragmentTransaction.add(R.id.container_framelayout, mAgentWebFragment, AgentWebFragment.class.getName());
                targetUrl = "file:///android_asset/upload_file/jsuploadfile.html";
                break;

            default:
                break;
        }
        // The url_key entry goes into the same bundle object that was handed to getInstance, after
        // the fragment was created from it.
        bundle.putString("url_key", targetUrl);
        // When no case matched, this commits an empty transaction and nothing is shown.
        fragmentTransaction.commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets each key first, and the activity's default handling runs only when it
        // returns false. A key the fragment consumes never reaches the activity.
        if (mAgentWebFragment != null) {
            if(mAgentWebFragment.onFragmentKeyDown(keyCode, event)){
                return true;
            }else{
                return super.onKeyDown(keyCode, event);
            }

        }else{
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }


}
