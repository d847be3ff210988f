/*
 * Shows an EasyWebFragment in the shared container layout, built from an empty bundle, so this
 * activity passes it no URL or other arguments.
 */
package com.rensanor.flutterpluginxwebview.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.rensanor.flutterpluginxwebview.R;
import com.rensanor.flutterpluginxwebview.fragment.EasyWebFragment;

public class ContainerActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_common);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        EasyWebFragment easyWebFragment=EasyWebFragment.getInstance(new Bundle());
        // The fragment is added, tagged with its class name, and shown in one committed
        // transaction.
        fragmentTransaction.add(R.id.container_framelayout, easyWebFragment, EasyWebFragment.class.getName()).show(easyWebFragment).commit();
    }
}
