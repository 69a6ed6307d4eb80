/*
 * Shows and saves reminder settings: the alert mode (shake only, bell only, or bell and shake),
 * which bell to use, whether reminders are on, and the reminder interval. On start it reads the
 * stored config and notify rows through DataBaseManager into typeId, musicPath, musicId, notifyId
 * and notifyTimes, then ticks the matching toggles and labels. Each toggle flip or dialog choice
 * writes the changed value straight back to the database. Bells 1 to 3 are bundled raw sounds;
 * choice 4 opens MusicListActivity, whose returned URI is stored as the bell, so the music column
 * holds either a bell number or a path.
 */
package com.ui.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.zenvelix.R;
import com.zenvelix.bleservice.MessageClass;
import com.zenvelix.database.DataBaseManager;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class SettingActivity extends TitleActivity implements View.OnClickListener {
    private ToggleButton tb1, tb2, tb3;
    private LinearLayout linear1;

    private TextView currentText;
    private TextView bellChoice;
    private int musicId;

    private ToggleButton leftBt;
    private static final String TAG = SettingActivity.class.getSimpleName();
    /**
     * Index i matches the interval dialog's which value i; init reads items[notifyTimes - 1], so a
     * stored notifyTimes must lie between 1 and 4.
     */
    private static final String[] items = {"第一次开始提醒","第二次开始提醒","第三次开始提醒","从不提醒"};
    /**
     * Indexed by musicId - 1, so bell 1 shows the first name and the custom bell 4 shows the last.
     */
    private static final String[] bellItems = {"彩虹糖的梦","蓝精灵","小黄人","自定义"};
    private DataBaseManager DBmanger;
    /**
     * Holds a MessageClass NOTIFI_TYPE value; updateNotifyData always writes it together with
     * notifyTimes.
     */
    private int notifyId;
    private int notifyTimes;
    /**
     * Current alert mode; it becomes 0 when a toggle is switched off.
     */
    private int typeId;
    /**
     * Stored music value as text: a bell number such as "2", or the picked URI string, which
     * contains "/"; getStatus derives musicId from it.
     */
    private String musicPath = "";

    // 表示状态数量
    private int count;
    Vibrator vibrator;
    MediaPlayer mPlayer;
    private static final int REQUEST_EX = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();
    }

    @Override
    protected void onDestroy() {
        // Releasing the player frees its native resources; cancel stops any vibration still
        // running.
        super.onDestroy();
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
        }
        if (vibrator != null) {
            vibrator.cancel();
        }
        this.finish();
    }

    private void init() {
        setContentView(R.layout.activity_setting);
        setTitle("提醒设置");
        showBackwardView(R.string.button_backward, true);

        DBmanger = new DataBaseManager(this);
        // On first run no config row exists, so a default of shake-only with bell "1" is written;
        // the second getStatus below then finds it.
        if (!getStatus()) {
            DBmanger.addConfigData(MessageClass.TYPE_ONELY_SHAKE, "1");
        }


        tb1 = (ToggleButton) findViewById(R.id.imageView_sect2);
        tb2 = (ToggleButton) findViewById(R.id.imageView_sect3);
        tb3 = (ToggleButton) findViewById(R.id.imageView_sect4);
        currentText = (TextView) findViewById(R.id.currentTimes);
        bellChoice = (TextView) findViewById(R.id.text_bellChoice);
        linear1 = (LinearLayout) findViewById(R.id.layout_bell_open);
        linear1.setVisibility(View.INVISIBLE);
        findViewById(R.id.notifi_xuxu).setOnClickListener(this);

        findViewById(R.id.notifi_lfet).setOnClickListener(this);
        leftBt = (ToggleButton) findViewById(R.id.left_bt);

        // Listeners are attached before the saved state is restored below, so when set() and
        // setNotify() change a toggle with setChecked, the listeners fire and write the restored
        // values back to the database.
        isOpen(leftBt);

        selectAlert(tb1);
        selectAlert(tb2);
        selectAlert(tb3);


        vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        // getStatus runs again here to fill typeId, musicPath and musicId. bellItems[musicId - 1]
        // needs musicId between 1 and 4.
        if (getStatus()) {
            bellChoice.setText(bellItems[musicId - 1]);
            // A stored value of exactly "4" carries no path, so no custom file is set and the
            // label reads 无 instead of a name.
            if(musicPath.equals("4")){
                bellChoice.setText("无");
            }
            set(typeId);
        }
        if (getNotify()) {
            // items is 0-based while notifyTimes is read as 1-based, e.g. a stored 2 shows the
            // second entry.
            currentText.setText(items[notifyTimes-1]);
        setNotify(notifyId, notifyTimes);
    }
}

@Override
public void onClick(View v) {
    // notifi_lfet, also registered in init, reaches default and has no action here.
    switch (v.getId()) {
        case R.id.notifi_xuxu:
            dialog(notifyTimes);
            break;
        case R.id.layout_bells_sect:
            bellDialog(musicId);
            break;
        case R.id.button_backward:
            onBackward(findViewById(R.id.button_backward));
            break;
        default:
            break;
    }
}

@Override
protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    // A cancelled picker returns another result code and changes nothing; on OK the URI string is
    // saved as the music value for the current typeId.
    if (resultCode == RESULT_OK) {
        if (requestCode == REQUEST_EX) {
            Uri uri = data.getData();
            Log.e(TAG, uri.toString());
            DBmanger.UpdateConfigData(typeId, uri.toString());
            // The saved URI contains "/", so getStatus inside initName maps it to BELL_FOUR, and
            // being longer than one character it shows the custom name with a toast.
            initName();
        }
    }
}

// 提醒方式开关
private void isOpen(ToggleButton toggle) {
    toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Checked maps to NOTIFI_TYPE_MISS and unchecked to NOTIFI_TYPE_NULL; the current
            // notifyTimes is written along with it so the interval is kept.
            if (leftBt.isChecked()) {
                notifyId = MessageClass.NOTIFI_TYPE_MISS;
            }
            if (!leftBt.isChecked()) {
                notifyId = MessageClass.NOTIFI_TYPE_NULL;
            }
            DBmanger.updateNotifyData(notifyId, notifyTimes);
            Log.e(TAG, "notifyId:" + notifyId);
        }
    });

}

// 弹出提醒间隔dialog
private void dialog(int item) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("开始铃声提醒间隔");

    // item - 1 turns the stored 1-based value into the pre-selected row; picking a row saves at
    // once and closes the dialog, with no confirm button.
    builder.setSingleChoiceItems(items, item - 1, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (which == 0) {
                notifyTimes = MessageClass.PEE_NOTIFY_ONE;
            } else if (which == 1) {
                notifyTimes = MessageClass.PEE_NOTIFY_TWO;
            } else if (which == 2) {
                notifyTimes = MessageClass.PEE_NOTIFY_THREE;
            } else if (which == 3) {
                notifyTimes = MessageClass.PEE_NOTIFY_NO;
            }
            currentText.setText(items[which]);
            DBmanger.updateNotifyData(notifyId, notifyTimes);
            Log.e(TAG, "notifyTimes:" + notifyTimes);
            dialog.dismiss();
        }

    });
    AlertDialog dialog = builder.create();
    dialog.show();
}

// 弹出铃声选择的dialog
private void bellDialog(int item) {

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle("铃声选择");
    // Each tap stops any current sound, records the bell, saves it and refreshes the label, so the
    // choice is stored even without pressing 确定.
    builder.setSingleChoiceItems(bellItems, item - 1, new DialogInterface.OnClickListener() {
        public void onClick(DialogInterface dialog, int which) {
            if (mPlayer != null) {
                    mPlayer.stop();
                }

            if (which == 0) {
                musicId = MessageClass.BELL_ONE;
                playMusic(R.raw.a);
            } else if (which == 1) {
                musicId = MessageClass.BELL_TWO;
                playMusic(R.raw.b);
            } else if (which == 2) {
                musicId = MessageClass.BELL_THREE;
                playMusic(R.raw.c);
            } else if (which == 3) {
                musicId = MessageClass.BELL_FOUR;
                // getFile returns at once and the path only arrives later in onActivityResult, so
                // the save below first stores the bare bell number, too short for initName's
                // length check, and the label reads 无 until a file is picked.
                getFile();
            }
            bellChoice.setText(bellItems[which]);
            DBmanger.UpdateConfigData(typeId, "" + musicId);
            initName();

        }

    });

    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mPlayer != null) {
                mPlayer.stop();
            }
            initName();
            if(bellChoice.getText().equals("无")){
                Toast.makeText(SettingActivity.this, "未选择铃声", Toast.LENGTH_SHORT).show();
            }
            dialog.dismiss();
        }
    });
    // 显示dialog
    AlertDialog dialog = builder.create();
    dialog.show();
    // show() does not block, so this runs right away and stops a bell left playing from before the
    // dialog opened; later taps start playback anew.
    if (mPlayer != null) {
        mPlayer.stop();
    }
}

/**
 * Acts only for the custom bell: it reloads the stored music value and treats anything longer than
 * one character as a picked file, e.g. "4" gives 无 while a URI gives the custom name and a toast.
 */
private void initName() {
    if (musicId == MessageClass.BELL_FOUR) {
        getStatus();
        //判断musicPath长度否
        if (musicPath.length() >1) {
            bellChoice.setText(bellItems[3]);
            Toast.makeText(SettingActivity.this, "设置成功", Toast.LENGTH_SHORT).show();
        }else {
            bellChoice.setText("无");
        }
    }
}

public void getFile() {
    Intent intent = new Intent();
    intent.putExtra("explorer_title", "选择音乐文件");
    intent.setDataAndType(Uri.fromFile(new File("/")), "audio/*");
    intent.setClass(this, MusicListActivity.class);
    startActivityForResult(intent, REQUEST_EX);
}

private void playMusic(int select) {
    // 播放资源文件里面的音乐
    if (mPlayer != null) {
        // The previous player is stopped and released first so that only one bell plays at a time.
        mPlayer.stop();
        mPlayer.release();
    }
    // select is a raw resource id such as R.raw.a; playback starts at once.
    mPlayer = MediaPlayer.create(this, select);// 选择要播放的音频
    mPlayer.start();// 开始播放

}

// 是否开启提醒的选项切换，和提醒的设置
private void selectAlert(final ToggleButton button) {
    // Unchecking another toggle from inside this listener fires that toggle's own listener, which
    // sets typeId to 0 and saves; the outer call then sets the chosen typeId and saves last, so
    // the final row holds the chosen mode.
    button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (isChecked) {

                if (button == tb1) {
                    if (mPlayer != null) {
                        mPlayer.stop();
                    }
                    tb1.setChecked(true);
                    tb2.setChecked(false);
                    tb3.setChecked(false);
                    linear1.setVisibility(View.INVISIBLE);
                    // 修改模式
                    typeId = MessageClass.TYPE_ONELY_SHAKE;
                } else if (button == tb2) {
                    tb1.setChecked(false);
                    tb2.setChecked(true);
                    tb3.setChecked(false);
                    linear1.setVisibility(View.VISIBLE);
                    // 修改模式
                    typeId = MessageClass.TYPE_ONELY_BELL;
                } else if (button == tb3) {
                    tb1.setChecked(false);
                    tb2.setChecked(false);
                    tb3.setChecked(true);
                    linear1.setVisibility(View.VISIBLE);
                    // 修改模式
                    typeId = MessageClass.TYPE_ONELY_BELLANDSHAKE;
                }
            } else {
                if (mPlayer != null) {
                    mPlayer.stop();
                }
                if (button == tb2) {
                    linear1.setVisibility(View.INVISIBLE);
                } else if (button == tb3) {
                    linear1.setVisibility(View.INVISIBLE);
                }

                // 修改模式
                typeId = 0;
            }
            // Built-in bells are saved as their number, e.g. musicId 2 becomes "2"; a custom bell
            // saves musicPath instead so the picked file is kept.
            if (musicId <= MessageClass.BELL_THREE) {
                DBmanger.UpdateConfigData(typeId, "" + musicId);
            } else {
                DBmanger.UpdateConfigData(typeId, musicPath);
            }

        }
    });

}

// 设置提醒方式状态，让用户第二次进来时显示上一次进行的操作
private void set(int select) {
    // Mirrors the toggle layout for a stored typeId; any other value, such as 0, leaves the
    // toggles unchanged.
    if (select == MessageClass.TYPE_ONELY_BELL) {
        tb2.setChecked(true);
        tb1.setChecked(false);
        tb3.setChecked(false);

        linear1.setVisibility(View.VISIBLE);
    } else if (select == MessageClass.TYPE_ONELY_SHAKE) {
        tb1.setChecked(true);
        tb2.setChecked(false);
        tb3.setChecked(false);
        linear1.setVisibility(View.INVISIBLE);
    } else if (select == MessageClass.TYPE_ONELY_BELLANDSHAKE) {
        tb3.setChecked(true);
        tb2.setChecked(false);
        tb1.setChecked(false);
        linear1.setVisibility(View.VISIBLE);
    }
}

// 从数据库读取提醒方式和铃声设置
private boolean getStatus() {
    // Returns false when no config row exists or reading fails, e.g. a music value that lacks "/"
    // and is not numeric makes Integer.valueOf throw; fields set before the failure keep their new
    // values.
    boolean flag = false;
    try {
        Map<String, Object> map = new HashMap<String, Object>();
        map = DBmanger.getConfigData();
        // 从数据库读取设置的数据
        if (!(map.isEmpty())) {
            flag = true;
            typeId = (Integer) map.get("type");
            musicPath = (String) map.get("music");
            Log.e(TAG, "musicPath:" + musicPath);
            Log.e(TAG, "musicPath:" + musicPath.length());
            // A "/" marks a picked file URI; otherwise the value is the bell number itself.
            if (musicPath.contains("/")) {
                musicId = MessageClass.BELL_FOUR;
            } else {
                musicId = Integer.valueOf(musicPath);
            }
        } else {
            flag = false;
        }
    } catch (Exception e) {
        Log.e("SettingActivity", "ReLoadConfig fail" + e.toString());
        flag = false;
    }

    return flag;
}

//获取通知状态，让用户第二次进来时显示上一次进行的操作
private boolean getNotify() {
    // Same pattern as getStatus for the notify row; a missing row or a failed cast returns false,
    // and init then leaves the interval label and leftBt untouched.
    boolean flag = false;
    try {
        Map<String, Object> map = new HashMap<String, Object>();
        map = DBmanger.getNotifyData();

        // 从数据库读取设置的数据
        if (!(map.isEmpty())) {
            flag = true;
            notifyId = (Integer) map.get("notifyId");
            notifyTimes = (Integer) map.get("notifyTimes");

            Log.e("SettingActivity", "notifyId:" + notifyId);
            Log.e("SettingActivity", "notifyTimes:" + notifyTimes);
        } else {
            flag = false;
        }
    } catch (Exception e) {
        Log.e("SettingActivity", "ReLoadConfig fail" + e.toString());
        flag = false;
    }

    return flag;
}

private void setNotify(int select, int select1) {
    // NULL and PEE leave leftBt off, while MISS and ALL turn it on; other values change nothing.
    // If this changes leftBt's state, isOpen's listener runs and saves MISS or NULL with the
    // current notifyTimes.
    if (select == MessageClass.NOTIFI_TYPE_NULL) {
        leftBt.setChecked(false);
    } else if (select == MessageClass.NOTIFI_TYPE_PEE) {
        leftBt.setChecked(false);
    } else if (select == MessageClass.NOTIFI_TYPE_MISS) {
        leftBt.setChecked(true);
    } else if (select == MessageClass.NOTIFI_TYPE_ALL) {
        leftBt.setChecked(true);
    }
}



}
