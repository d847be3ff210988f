/*
 * Shows an editable list of 15-character codes for one depot and, on submit, checks them, merges
 * them with the codes passed in, and replies once through BgaQrcodePlugin.globalResult. The reply
 * is a map holding the de-duplicated list under "data" and the depot id under "depotId". The
 * incoming "hasCheckIme" list pre-fills the text box with one code per line, so the user edits and
 * extends it. The screen registers with ActivityCollector on create and unregisters on destroy. A
 * successful submit asks that collector to finish all the screens registered with it.
 */
package com.rensanor.bgaqrcode.activity;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.rensanor.bgaqrcode.BgaQrcodePlugin;
import com.rensanor.bgaqrcode.R;
import com.rensanor.bgaqrcode.util.ActivityCollector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class FormActivity extends AppCompatActivity implements View.OnClickListener{

        private TextView submit;
        private TextView toolbarTitle;
        private EditText imeStr;

        private static final String TAG = ScanQRCodeActivity.class.getSimpleName();

        @Override
        protected void onCreate(Bundle savedInstanceState) {

            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_form);
            Toolbar toolbar = findViewById(R.id.formtoolbar);
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);//添加默认的返回图标
            getSupportActionBar().setDisplayShowTitleEnabled(false); //去掉标题
            submit = findViewById(R.id.submit);
            imeStr = findViewById(R.id.imeStr);
            toolbarTitle = toolbar.findViewById(R.id.toolbarTitle);
            getIntent().getStringExtra("depotId");
            List<String> hasCheckIme = getIntent().getStringArrayListExtra("hasCheckIme");
            String depotName = getIntent().getStringExtra("depotName");
            toolbarTitle.setText(depotName);
            // Pre-fill is skipped for an empty list; each code is followed by a newline, so the
            // pre-filled text ends in one.
            if(hasCheckIme.size() > 0){
                StringBuilder imeStrBuffer = new StringBuilder();
                for (String ime : hasCheckIme) {
                    imeStrBuffer.append(ime + "\n");
                }
                imeStr.setText(imeStrBuffer.toString());
            }
            submit.setOnClickListener(this);

            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击返回图标响应finish
                    finish();
                }
            });
            ActivityCollector.getInstance().pushOneActivity(this);
        }



        @Override
        public void onClick(View v) {
            String depotId = getIntent().getStringExtra("depotId");
            List<String> hasCheckIme = getIntent().getStringArrayListExtra("hasCheckIme");
            // Once submitted the screen is finishing: a second tap must not reply again.
            if(v.getId() == R.id.submit && !isFinishing()){
                Log.i(TAG,imeStr.getText().toString());
                String inputImeStr = imeStr.getText().toString();
                // split drops trailing empty strings, so the newline left by the pre-fill adds no
                // blank entry; a blank line in the middle does give an empty entry, and that entry
                // fails the 15-character check.
                List<String> imeList = Arrays.asList(inputImeStr.split("\\n"));
                //匹配是否为15的字符串
                boolean isMatchLength = true;
                for (int i = 0; i < imeList.size(); i++) {
                    if(imeList.get(i).length() != 15){
                        isMatchLength = false;
                        break;
                    }
                }
                // Empty input splits into one empty string, so it already fails the length check;
                // the explicit test still rejects it with the same message.
                if("".equals(inputImeStr) || !isMatchLength){
                    Toast.makeText(FormActivity.this,"串码格式不正确",Toast.LENGTH_SHORT).show();
                    return;
                }
                // The pre-filled codes are usually still in the text, so they get added twice; the
                // LinkedHashSet drops repeats and keeps first-seen order, e.g. passed [A, B] and
                // typed A, B, C gives [A, B, A, B, C] and then [A, B, C].
                hasCheckIme.addAll(imeList);
                Map<String, Object> map = new HashMap<>();
                Set<String> set = new LinkedHashSet<>(hasCheckIme);
                ArrayList newList = new ArrayList<>(set);
                map.put("data", newList);
                map.put("depotId",depotId);
                BgaQrcodePlugin.globalResult.success(map);
                ActivityCollector.getInstance().finishAllActivity();
            }

        }

        @Override
        protected void onDestroy() {
            ActivityCollector.getInstance().popOneActivity(this);
            super.onDestroy();
        }

}
