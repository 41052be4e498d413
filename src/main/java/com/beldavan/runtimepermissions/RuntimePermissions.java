/*
 * Bridges Unity to Android runtime permission requests and reports every outcome to a named Unity
 * game object through UnitySendMessage. requestPermissions runs on the UI thread and narrows the
 * requested permissions to those not yet granted. It then either shows PermissionsDialog, whose
 * button calls showPermissions, or calls showPermissions directly. showPermissions adds a hidden
 * RuntimePermissions fragment whose onCreate issues the system request, and
 * onRequestPermissionsResult encodes names and grant results as text, sends it to Unity and
 * removes the fragment. The game object name and permission list travel in fragment arguments so
 * they survive activity recreation.
 */
package com.beldavan.runtimepermissions;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

public class RuntimePermissions extends Fragment {

    /**
     * Passed with the system request in onCreate; onRequestPermissionsResult reports to Unity only
     * when the returned code matches, and otherwise just logs and removes the fragment.
     */
    private static final int REQUEST_CODE = 153;

    /**
     * Target of every Unity message this fragment sends; filled from the arguments in onCreate.
     */
    private String gameObjectName;
    private List<String> permissions;

    /**
     * Used by Android to rebuild the fragment when the activity is recreated; onCreate then reads
     * the game object and permissions back from the arguments.
     */
    public RuntimePermissions() {
        super();
    }

    // コンストラクタ
    public RuntimePermissions(String gameObjectName, List<String> permissions) {
        super();
        // Kept in arguments rather than only in fields, so a fragment rebuilt through the
        // no-argument constructor still finds them.
        setArguments(arguments(gameObjectName, permissions));
    }

    /**
     * Arguments holding the game object and permissions, kept by Android across recreation.
     */
    private static Bundle arguments(String gameObjectName, List<String> permissions) {
        Bundle arguments = new Bundle();
        arguments.putString("gameObjectName", gameObjectName);
        // Copied into an ArrayList because Bundle.putStringArrayList accepts only that type.
        arguments.putStringArrayList("permissions", new ArrayList<>(permissions));
        return arguments;
    }

    /**
     * パーミッション要求.
     */
    public static void requestPermissions(
            final boolean useDialog,
            final String gameObjectName,
            final String title,
            final String message,
            final String button,
            final String[] permissions
    ) {
        try {
            // The work is posted to the UI thread, so this catch covers only failures while
            // posting, not exceptions thrown later inside run.
            UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
                public void run()  {
                    // Android v6 (API 23) 未満の場合、許可済みと通知
                    if (Build.VERSION.SDK_INT < 23) {
                        UnityPlayer.UnitySendMessage(
                                gameObjectName, "OnAlreadyPermissionsRoot", "");
                        return;
                    }

                    // 拒否パーミッション取得
                    final List<String> list = GetDeniedPermissions(permissions);
                    // GetDeniedPermissions returns null for a null or empty input and an empty
                    // list when everything is granted; both count as already granted.
                    if (list == null || list.size() == 0) {
                        // 許可済みと通知
                        UnityPlayer.UnitySendMessage(gameObjectName, "OnAlreadyPermissionsRoot", "");
                        return;
                    }

                    if (useDialog) {
                        // 拒否パーミッションがある場合、ダイアログでリクエスト
                        FragmentManager fragmentManager = UnityPlayer.currentActivity.getFragmentManager();
                        DialogFragment dialog = new PermissionsDialog();
                        // The dialog carries the same game object and permission keys as the
                        // fragment, plus its three texts.
                        Bundle arguments = arguments(gameObjectName, list);
                        arguments.putString("title", title);
                        arguments.putString("message", message);
                        arguments.putString("button", button);
                        dialog.setArguments(arguments);
                        dialog.show(fragmentManager, "requestPermissions");
                        return;
                    }

                    // ダイアログなしリクエスト
                    showPermissions(gameObjectName, list);
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
            String text = ex.toString();
            String code = "RuntimePermissions.requestPermissions";
            Log.i(code, "requestPermissions : " + text);
            // 例外エラー通知
            UnityPlayer.UnitySendMessage(gameObjectName, "OnRequestPermissionsErrorRoot", text);
        }
    }

    /**
     * 拒否パーミッション取得.
     * @param permissions
     * @return
     */
    static List<String> GetDeniedPermissions(String[] permissions) {
        // アクセス権チェック
        if (permissions == null || permissions.length == 0) {
            return null;
        }
        // チェック
        List<String> list = new ArrayList<>();
        List<String> listAlready = new ArrayList<>();
        // Only reached after the API 23 check in requestPermissions, since checkSelfPermission
        // needs that level.
        for (String permission : permissions) {
            if (permission == null || permission == "") {
                continue;
            }
            // アクセス権チェック
            if (UnityPlayer.currentActivity.checkSelfPermission(
                    permission) == PackageManager.PERMISSION_GRANTED) {
                // アクセス権あり.
                listAlready.add(permission);
            } else {
                // アクセス権なし.
                list.add(permission);
            }
        }
        // 許可済みアクセス権チェック.
        if (listAlready.size() > 0) {
            // Granted permissions are only logged, for example "A;B"; they are not sent to Unity.
            String message = join(";", listAlready);
            String code = "RuntimePermissions.GetDeniedPermissions";
            Log.i(code, "already : " + message);
        }
        // 拒否アクセス権チェック.
        return list;
    }

    /**
     * パーミッション要求.
     * @param gameObjectName
     * @param list
     */
    static void showPermissions(String gameObjectName, List<String> list) {
        // 拒否アクセス権リストチェック.
        if (list == null || list.size() == 0) {
            // リスト不正エラーをUnityに通知.
            UnityPlayer.UnitySendMessage(gameObjectName, "OnNoPermissionsRoot", "");
            // Reached when the dialog path hands over an empty list; Unity gets
            // OnNoPermissionsRoot instead of a result.
            return;
        }

        // アクセス権リクエスト.
        ViewGroup root = UnityPlayer.currentActivity.getWindow().
                getDecorView().findViewById(android.R.id.content);
        // The two-argument constructor puts the name and list into arguments that onCreate reads
        // back.
        RuntimePermissions fragment = new RuntimePermissions(gameObjectName, list);
        FragmentTransaction transaction =
                UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
        transaction.add(root.getId(), fragment);
        // Hidden because the fragment has no view of its own; it exists only to own the request
        // and receive its result.
        transaction.hide(fragment);
        // The commit runs asynchronously, so the fragment's onCreate, and with it the system
        // request, runs after this method returns.
        transaction.commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values come from the arguments set by the two-argument constructor, which Android
        // restores when it rebuilds the fragment.
        this.gameObjectName = getArguments().getString("gameObjectName");
        this.permissions = getArguments().getStringArrayList("permissions");
        // Rebuilt after the activity was recreated: the request made before is still pending, and
        // its result comes to this fragment.
        if (savedInstanceState != null) {
            return;
        }

        // パーミッション要求開始
        String[] array = toArray(this.permissions);
        // showPermissions already rejected empty lists, so toArray yields at least one element
        // here.
        this.requestPermissions(array, REQUEST_CODE);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without any saved value Android passes onCreate a null state, and the request would be
        // made again.
        outState.putBoolean("requested", true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * パーミッション要求イベント.
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Logs, for example, "requestCode : 153, permissions : A;B, grantResults : 0;-1".
        String message = "requestCode : " + requestCode;
        message += ", permissions : " + join(";", permissions);
        message += ", grantResults : " + join(";", grantResults);
        String code = "RuntimePermissions.onRequestPermissionsResult";
        Log.i(code, message);

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        try {
            // パーミッション要求が終わった場合
            if (requestCode == REQUEST_CODE) {
                // ゲームオブジェクトにメッセージを送信
                String permissionResult = join(",", ";", permissions, grantResults);
                Log.i(code, "permissionResult : " + permissionResult);
                UnityPlayer.UnitySendMessage(gameObjectName, "OnRequestPermissionsResultRoot", permissionResult);
            } else {
                code = "RuntimePermissions.onRequestPermissionsResult.requestCode";
                Log.i(code, "requestCode : " + requestCode);
            }
            // FragmentManagerに登録したFragmentを削除
            FragmentTransaction transaction =
                    UnityPlayer.currentActivity.getFragmentManager().beginTransaction();
            // Removed in both branches so hidden fragments do not pile up across requests.
            transaction.remove(this);
            transaction.commit();
        } catch(Exception ex) {
            ex.printStackTrace();
            String text = ex.toString();
            Log.i("requestPermissions", "requestPermissions : " + text);
            // 例外エラー通知
            UnityPlayer.UnitySendMessage(gameObjectName, "OnRequestPermissionsResultErrorRoot", text);
        }
    }

    /**
     * 要素配列化.
     * @param list
     * @return
     */
    private static String[] toArray(List<String> list) {
        // A null or empty list both give null, which the String join turns into "".
        if (list == null) {
            return null;
        }
        int count = list.size();
        if (count == 0) {
            return null;
        }
        // 配列化
        String[] array = new String[count];
        list.toArray(array);
        return array;
    }

    /**
     * 文字列結合.
     * @param span
     * @param list
     * @return
     */
    private static String join(String span, List<String> list) {
        String[] array = toArray(list);
        return join(span, array);
    }

    /**
     * 文字列結合.
     * @param span
     * @param values
     * @return
     */
    private static String join(String span, int... values) {
        if (values == null || values.length == 0) {
            return "";
        }
        // 書式変換
        String[] items = new String[values.length];
        for (int index = 0; index < values.length; index++) {
            // Each int becomes its decimal text, so {0,-1} joined with ";" gives "0;-1".
            items[index] = "" + values[index];
        }
        return join(span, items);
    }

    private static String join(String span, String... values) {
        if (values == null || values.length == 0) {
            return "";
        }
        // A single element comes back unchanged, with no separator added.
        if (values.length == 1) {
            return values[0];
        }
        // The separator goes before every element except the first: ";" over "a","b","c" gives
        // "a;b;c".
        StringBuilder builder = new StringBuilder();
        boolean first = true;
        for (String value : values) {
            if (first) {
                // 先頭のみスキップ
                first = false;
            } else {
                builder.append(span);
            }
            builder.append(value);
        }
        return builder.toString();
    }

    /**
     * 文字列結合.
     * @param span1
     * @param span2
     * @param strings
     * @param values
     * @return
     */
    private static String join(String span1, String span2, String[] strings, int[] values) {
        // 簡易チェック
        if (span1 == null || span1 == "") {
            // Any invalid input yields "" rather than an exception, so Unity then receives an
            // empty result string.
            return "";
        }
        if (span2 == null || span2 == "") {
            return "";
        }
        if (strings == null || values == null) {
            return "";
        }
        // Names and results must pair one to one; a length mismatch gives "".
        if (strings.length != values.length) {
            return "";
        }
        // 文字列リスト作成
        List<String> list = new ArrayList<>();
        int count = strings.length;
        String value1;
        int value2;
        for (int index = 0; index < count; index++) {
            value1 = strings[index];
            value2 = values[index];
            if (value1 == null || value1.length() == 0) {
                // A nameless entry is skipped together with its grant result.
                continue;
            }
            // Resolves to the String varargs join, so "A" and 0 with "," become "A,0".
            String text = join(span1, value1, value2 + "");
            list.add(text);
        }
        // 結果文字列生成
        return join(span2, list);
    }

    /**
     * The explaining dialog. It reads its text, game object and permissions from its arguments, so
     * that Android can rebuild it when the activity is recreated.
     */
    public static class PermissionsDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            String title = getArguments().getString("title");
            String message = getArguments().getString("message");
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            // Title and message are set only when present, so the dialog can show with just the
            // button.
            if (title != null && title != "") {
                builder.setTitle(title);
            }
            if (message != null && message != "") {
                builder.setMessage(message);
            }
            // The button starts the request for the denied list sent with this dialog.
            builder.setPositiveButton(getArguments().getString("button"), new OnPositiveClickListener(this,
                    getArguments().getString("gameObjectName"), getArguments().getStringArrayList("permissions")));
            // Not cancelable, so back presses and outside touches cannot dismiss it without the
            // button.
            this.setCancelable(false);
            return builder.create();
        }
    }

    /**
     * ダイアログの「OK/許可」ボタン押下イベントのリスナー
     */
    private static class OnPositiveClickListener implements DialogInterface.OnClickListener {

        private DialogFragment dialog;
        private String gameObjectName;
        private List<String> list;

        public OnPositiveClickListener(DialogFragment dialog, String gameObjectName, List<String> list) {
            this.dialog = dialog;
            this.gameObjectName = gameObjectName;
            this.list = list;
        }

        /**
         * Which button was pressed is ignored because only the positive button has this listener.
         */
        public void onClick(DialogInterface dialogInterface, int which) {
            // パーミッションリクエスト.
            showPermissions(this.gameObjectName, this.list);
        }
    }

}
