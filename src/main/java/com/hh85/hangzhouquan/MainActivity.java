/*
 * Builds the three-tab home screen. A radio group maps each tab id to an index from 0 to 2, and
 * showTab adds that fragment the first time it is needed and later only shows or hides it. current
 * records which index is visible. The value -1 means nothing has been shown yet, which only holds
 * before onCreate calls showTab(0).
 */
package com.hh85.hangzhouquan;

import android.os.Bundle;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.hh85.hangzhouquan.fragment.EducationalAdminFragment;
import com.hh85.hangzhouquan.fragment.FinanceFragment;
import com.hh85.hangzhouquan.fragment.IndexFragment;

/*
 * 主界面：底部三个页签 首页 / 圈子 / 发现，每个页面只建一次，切换时显示一个、隐藏其余
 */
public class MainActivity extends AppCompatActivity {
    /**
     * Index 0 holds IndexFragment, 1 holds EducationalAdminFragment and 2 holds FinanceFragment. A
     * slot stays null until its tab is first opened.
     */
    private Fragment[] fragments = new Fragment[3];
    private int current = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // 不恢复旧的Fragment：圈子页的分页Fragment只有带参数的构造方法，系统无法重建
        super.onCreate(null);
        setContentView(R.layout.activity_main);
        RadioGroup tabs = findViewById(R.id.main_tabs);
        tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Checked ids that match none of the three tabs are ignored.
                if (checkedId == R.id.tab_index) {
                    showTab(0);
                } else if (checkedId == R.id.tab_quan) {
                    showTab(1);
                } else if (checkedId == R.id.tab_find) {
                    showTab(2);
                }
            }
        });
        showTab(0);
    }

    /** Shows tab index, creating its fragment the first time it is shown. */
    private void showTab(int index) {
        // Choosing the tab that is already shown does nothing, so no empty transaction is
        // committed.
        if (index == current) {
            return;
        }
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Example: open tab 2 while tab 0 is current. This hides fragments[0], creates
        // FinanceFragment and adds it. Returning to tab 0 then hides fragments[2] and shows
        // fragments[0] again without creating it.
        if (current >= 0) {
            transaction.hide(fragments[current]);
        }
        if (fragments[index] == null) {
            fragments[index] = index == 0 ? IndexFragment.newInstance()
                    : index == 1 ? new EducationalAdminFragment() : new FinanceFragment();
            transaction.add(R.id.main_content, fragments[index]);
        } else {
            transaction.show(fragments[index]);
        }
        transaction.commit();
        // Set after the commit call, so the next showTab hides the right fragment.
        current = index;
    }
}
