/*
 * Shows the outcome of a red packet (a money gift) once it has been opened: the sender's avatar
 * and name, the blessing text, a summary line, the current user's own amount, and the list of
 * claims. actionActivity puts a RedPackageStateResultTO into the intent, and onCreate reads it
 * back before initView does everything in one pass. initView finds the views, works out whether
 * the logged-in user sent or claimed the packet, and branches on toType (group or private) and
 * then on status to choose which views to show and what text to write. Claim records go to
 * ListAdapter, which draws each row through a cached ListViewItem holder, and onClick handles the
 * back button, the record link and the wallet link.
 */
package com.bradanix.im.lezhuan.redpackage;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jrmf360.rylib.rp.widget.CircleImageView;
import com.bradanix.im.lezhuan.App;
import com.bradanix.im.lezhuan.R;
import com.bradanix.im.lezhuan.SealUserInfoManager;
import com.bradanix.im.lezhuan.db.Friend;
import com.bradanix.im.lezhuan.network.to.RedPackageStateDataTO;
import com.bradanix.im.lezhuan.network.to.RedPackageStateResultTO;
import com.bradanix.im.lezhuan.server.widget.SelectableRoundedImageView;
import com.bradanix.im.lezhuan.ui.activity.BaseActivity;
import com.bradanix.im.lezhuan.ui.activity.MeWalletActivity;

import io.rong.imageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("SetTextI18n")
public class RedPackageStateActivity extends BaseActivity implements View.OnClickListener {


    /**
     * Views found in initView; which ones show, stay invisible or are gone depends on the branch
     * initView takes.
     */
    private TextView tv_bless, tv_rp_num, tv_rec_amount, tv_user_name, tv_to_wallet, tv_re_package, tv_rec_yuan;
    private ListView listView;
    private ListAdapter listAdapter;
    private LinearLayout ll_rec_amount;
    private ImageView img_back;
    /**
     * Set once in onCreate from the intent extra and dereferenced without a check in initView, so
     * the activity must be started with the REDPACKAGE_MSG extra present.
     */
    private RedPackageStateResultTO mRedPackageMsg;
    // 群红包
    public static int TYPE_GROUP = 1;
    // 单聊 拆一拆
    public static int TYPE_PRIVATE = 2;
    private CircleImageView img_head;
    /**
     * Parsed from the packet's toType string; a value other than TYPE_GROUP or TYPE_PRIVATE
     * matches neither branch and leaves the layout's default visibility.
     */
    private int mToType;

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start this screen. The extra
     * is read back with getSerializableExtra, so the key here must match the one onCreate uses.
     */
    public static void actionActivity(Context c, RedPackageStateResultTO msg) {
        Intent i = new Intent();
        i.setClass(c, RedPackageStateActivity.class);
        i.putExtra("REDPACKAGE_MSG", msg);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_red_package_state);
        // Hides the header that BaseActivity provides; this layout's own img_back closes the
        // screen in onClick.
        setHeadVisibility(View.GONE);
        mRedPackageMsg = (RedPackageStateResultTO) getIntent().getSerializableExtra("REDPACKAGE_MSG");
        initView();
    }


    private void initView() {
        listView = findViewById(R.id.listView);
        ll_rec_amount = findViewById(R.id.ll_rec_amount);
        tv_re_package = findViewById(R.id.tv_re_package);
        tv_user_name = findViewById(R.id.tv_user_name);
        tv_bless = findViewById(R.id.tv_bless);
        tv_rec_amount = findViewById(R.id.tv_rec_amount);
        tv_rec_yuan = findViewById(R.id.tv_rec_yuan);
        tv_to_wallet = findViewById(R.id.tv_to_wallet);
        tv_rp_num = findViewById(R.id.tv_rp_num);

        img_back = findViewById(R.id.img_back);
        img_head = findViewById(R.id.img_head);
        img_back.setOnClickListener(this);
        tv_re_package.setOnClickListener(this);
        tv_to_wallet.setOnClickListener(this);

        // The adapter starts with an empty list; only the branches below that show claims call
        // setList.
        listAdapter = new ListAdapter(this);
        listView.setAdapter(listAdapter);

        // Sender id, compared later with the logged-in id to decide whether this user sent the
        // packet.
        String uid = mRedPackageMsg.getRedPackage().getUid();

        // 类型为1时去掉名称旁的图标
        if (mRedPackageMsg.getRedPackage().getType().equals("1")) {
            // Passing nulls clears any drawables the layout set on the name view.
            tv_user_name.setCompoundDrawables(null, null, null, null);
        }
        String toUid = mRedPackageMsg.getRedPackage().getToUid();
        // A non-empty toUid marks a transfer. Because this check runs after the type check, it
        // puts the ic_zhuan icon back even when type is "1".
        if (!TextUtils.isEmpty(toUid)) {
            Drawable drawableRight = getResources().getDrawable(
                    R.drawable.ic_zhuan);
            tv_user_name.setCompoundDrawablesWithIntrinsicBounds(null,
                    null, drawableRight, null);
        }
        // 红包说明
        String blessMessage = mRedPackageMsg.getRedPackage().getMessage();

        //抢的人

        String myMoney;
        // Logged-in id, with an empty default when nothing is stored; it is matched against record
        // uids and the sender uid.
        String userId = sp.getString("loginid", "");
        boolean isMeGetRedPackage = false;
        // Sets isMeGetRedPackage if any record belongs to the current user. Each record's uid must
        // be non-null, because equals is called on it.
        ArrayList<RedPackageStateDataTO> dataList = mRedPackageMsg.getData();
        for (int i = 0; i < dataList.size(); i++) {
            String id = dataList.get(i).getUid();
            if (id.equals(userId)) {
                isMeGetRedPackage = true;
                break;
            }
        }

        //头像
        String path = mRedPackageMsg.getRedPackage().getHead();
        ImageLoader.getInstance().displayImage(path, img_head,
                App.getHeadOptions());

        //名称
        Friend friend = SealUserInfoManager.getInstance().getFriendByID(uid);
        // A friend's display name is preferred; otherwise the name carried in the packet is used.
        // Either way the text ends with "的红包".
        if (friend == null || TextUtils.isEmpty(friend.getDisplayName())) {
            tv_user_name.setText(mRedPackageMsg.getRedPackage().getName() + "的红包");
        } else {
            tv_user_name.setText(friend.getDisplayName() + "的红包");
        }

        //说明
        tv_bless.setText(blessMessage);


        // 是否是自己发的红包

        boolean isMeSentRedPackage = uid.equals(userId);
        // 消息类型 //1群红包  2 拆一拆
        mToType = Integer.parseInt(mRedPackageMsg.getRedPackage().getToType());

        // Private packet: the sender sees a status summary, and the receiver sees their own amount
        // or an expiry message.
        if (mToType == TYPE_PRIVATE) {

            if (isMeSentRedPackage) {
                ///当为自己发时显示谁抢了
                //status 0未领取,1已领取 , 其他过期
                int status = Integer.parseInt(mRedPackageMsg.getRedPackage().getStatus());
                String allCount = mRedPackageMsg.getRedPackage().getAllCount();
                String money = mRedPackageMsg.getRedPackage().getMoney();
                ll_rec_amount.setVisibility(View.GONE);
                tv_user_name.setVisibility(View.VISIBLE);
                tv_rec_yuan.setVisibility(View.GONE);
                tv_to_wallet.setVisibility(View.INVISIBLE);
                if (status == 0) {
                    tv_rp_num.setText("红包金额" + money + "元，等待对方领取");
                    listView.setVisibility(View.INVISIBLE);
                } else if (status == 1) {
                    //领取情况
                    tv_rp_num.setText(allCount + "个红包，共" + money + "元");
                    listView.setVisibility(View.VISIBLE);
                    listAdapter.setList(mRedPackageMsg.getData());
                } else {
                    // The claimed part is fixed text; with allCount "1" and money "5.00" this
                    // reads "该红包已过期。已领取0/1个，共0.00/5.00元".
                    tv_rp_num.setText("该红包已过期。已领取0/" + allCount + "个，共0.00/" + money + "元");
                    listView.setVisibility(View.INVISIBLE);
                }
            } else {
                // This branch ignores status: a receiver with no claim record sees "红包已过期"
                // whatever status the packet has.
                if (isMeGetRedPackage) {
                    ///显示自己抢到的红包
                    myMoney = "";
                    // Repeats the earlier search to pick up the amount; the first record with a
                    // matching uid wins.
                    for (int i = 0; i < dataList.size(); i++) {
                        String itemUid = dataList.get(i).getUid();
                        if (itemUid.equals(userId)) {
                            myMoney = dataList.get(i).getMoney();
                            break;
                        }
                    }
                    tv_rec_amount.setText(myMoney + "");
                    tv_rec_yuan.setVisibility(View.VISIBLE);
                    ll_rec_amount.setVisibility(View.VISIBLE);
                    tv_rp_num.setVisibility(View.INVISIBLE);
                    listView.setVisibility(View.INVISIBLE);
                } else {
                    tv_rp_num.setText("红包已过期");
                    tv_rec_yuan.setVisibility(View.GONE);
                    ll_rec_amount.setVisibility(View.GONE);
                    listView.setVisibility(View.INVISIBLE);
                }
            }
        } else if (mToType == TYPE_GROUP) {

            if (isMeSentRedPackage) {
                ///当为自己发时显示谁抢了
                //status 0未领取,1已领取 , 其他过期
                int status = Integer.parseInt(mRedPackageMsg.getRedPackage().getStatus());
                String allCount = mRedPackageMsg.getRedPackage().getAllCount();
                String money = mRedPackageMsg.getRedPackage().getMoney();

                //已领取金额
                double receiveTotalMoney = 0;
                // Sums every claim amount. Records "1.20" and "0.35" give 1.55, formatted as
                // "1.55". A money string that is not numeric throws NumberFormatException.
                for (int i = 0; i < dataList.size(); i++) {
                    receiveTotalMoney += Double.parseDouble(dataList.get(i).getMoney());
                }
                // String.format uses the default locale, so some locales write the decimal
                // separator as a comma.
                String receiveTotalMoneyStr = String.format("%.2f", receiveTotalMoney);

                // Status 0 on a group packet means shares remain, for example
                // "已领取2/5个，共1.55/10.00元".
                if (status == 0) {
                    myMoney = "";
                    for (int i = 0; i < dataList.size(); i++) {
                        String itemUid = dataList.get(i).getUid();
                        if (itemUid.equals(userId)) {
                            myMoney = dataList.get(i).getMoney();
                            break;
                        }
                    }
                    listAdapter.setList(dataList);
                    // myMoney stays empty when the sender holds no claim of their own, so the
                    // amount view shows empty text.
                    tv_rec_amount.setText(myMoney);
                    tv_rp_num.setText("已领取" + dataList.size() + "/" + allCount + "个，共" + receiveTotalMoneyStr + "/" + money + "元");
                    tv_rec_yuan.setVisibility(View.VISIBLE);
                    tv_user_name.setVisibility(View.VISIBLE);
                    ll_rec_amount.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                } else if (status == 1) {
                    myMoney = "";
                    for (int i = 0; i < dataList.size(); i++) {
                        String itemUid = dataList.get(i).getUid();
                        if (itemUid.equals(userId)) {
                            myMoney = dataList.get(i).getMoney();
                            break;
                        }
                    }
                    listAdapter.setList(dataList);
                    tv_rec_amount.setText(myMoney);
                    tv_rp_num.setText(allCount + "个红包,已被抢光,共" + money + "元");
                    tv_rec_yuan.setVisibility(View.VISIBLE);
                    tv_user_name.setVisibility(View.VISIBLE);
                    ll_rec_amount.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    //转账 显示总金额并隐藏钱包入口
                    if (!TextUtils.isEmpty(toUid)) {
                        // For a transfer the full amount replaces the sender's own share, and the
                        // wallet link is hidden.
                        tv_rec_amount.setText(money);
                        tv_to_wallet.setVisibility(View.INVISIBLE);
                    }
                } else {
                    tv_rp_num.setText("红包已过期");
                    tv_rec_yuan.setVisibility(View.GONE);
                    tv_user_name.setVisibility(View.VISIBLE);
                    ll_rec_amount.setVisibility(View.GONE);
                    listView.setVisibility(View.INVISIBLE);
                }
            } else {
                //别人发的红包
                int status = Integer.parseInt(mRedPackageMsg.getRedPackage().getStatus());
                String allCount = mRedPackageMsg.getRedPackage().getAllCount();
                String money = mRedPackageMsg.getRedPackage().getMoney();

                if (status == 0) {
                    ll_rec_amount.setVisibility(View.VISIBLE);
                    myMoney = "";
                    for (int i = 0; i < dataList.size(); i++) {
                        String itemUid = dataList.get(i).getUid();
                        if (itemUid.equals(userId)) {
                            myMoney = dataList.get(i).getMoney();
                            break;
                        }
                    }
                    listAdapter.setList(dataList);
                    tv_rec_amount.setText(myMoney);
                    // Unlike the sender's view, this summary gives only the claim count, with no
                    // amounts.
                    tv_rp_num.setText("已领取" + dataList.size() + "/" + allCount + "个");
                    tv_rec_yuan.setVisibility(View.VISIBLE);
                    tv_user_name.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                } else if (status == 1) {
                    myMoney = "";
                    for (int i = 0; i < dataList.size(); i++) {
                        String itemUid = dataList.get(i).getUid();
                        if (itemUid.equals(userId)) {
                            myMoney = dataList.get(i).getMoney();
                            break;
                        }
                    }
                    // With no claim of their own, the amount and unit views are hidden while
                    // ll_rec_amount itself stays visible.
                    if (TextUtils.isEmpty(myMoney)) {
                        tv_rec_amount.setVisibility(View.GONE);
                        tv_rec_yuan.setVisibility(View.GONE);
                    } else {
                        tv_rec_amount.setText(myMoney);
                        tv_rec_yuan.setVisibility(View.VISIBLE);
                    }

                    tv_rp_num.setText(allCount + "个红包,已被抢光,共" + money + "元");

                    ll_rec_amount.setVisibility(View.VISIBLE);
                    tv_user_name.setVisibility(View.VISIBLE);
                    listView.setVisibility(View.VISIBLE);
                    listAdapter.setList(dataList);
                } else {
                    tv_rp_num.setText("红包已过期");
                    tv_rec_yuan.setVisibility(View.GONE);
                    tv_user_name.setVisibility(View.VISIBLE);
                    ll_rec_amount.setVisibility(View.GONE);
                    listView.setVisibility(View.INVISIBLE);
                }


            }


        }


    }

    /**
     * 红包记录列表
     */
    public class ListAdapter extends BaseAdapter {
        private Context mContext;
        /**
         * Starts as an empty list so getCount and getView work before setList. setList stores the
         * caller's list itself, so addList then appends to that same list.
         */
        private List<RedPackageStateDataTO> mList = new ArrayList<>();

        public ListAdapter(Context context) {
            mContext = context;
        }

        @Override
        public int getCount() {
            // setList can store null, so the size falls back to 0 instead of throwing.
            int size = 0;
            if (mList != null) {
                size = mList.size();
            }
            return size;
        }

        public List<RedPackageStateDataTO> getList() {
            return mList;
        }

        @Override
        public long getItemId(int position) {

            return position;
        }

        @Override
        public Object getItem(int position) {

            // No bounds check here; ListView passes positions below getCount.
            return mList.get(position);
        }

        public void setList(List<RedPackageStateDataTO> list) {
            mList = list;
            // Sends both a change notification and an invalidation notification, so observers hear
            // of the data change and of the invalidation.
            notifyDataSetChanged();
            notifyDataSetInvalidated();
        }

        /**
         * Appends in place when a list exists; when the stored list is null it adopts the given
         * list through setList.
         */
        public void addList(List<RedPackageStateDataTO> list) {
            if (mList != null) {
                mList.addAll(list);
                notifyDataSetChanged();
            } else {
                setList(list);
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ListViewItem holderView;
            // View-holder pattern: a new row is inflated once and its child views are cached in a
            // ListViewItem tag, and recycled rows reuse that tag instead of searching again.
            if (null == convertView) {
                // Inflated with the application context and no parent, so the row does not take
                // layout parameters from the ListView.
                convertView = View.inflate(getApplicationContext(), R.layout.item_redpackage_state, null);
                holderView = new ListViewItem();
                holderView.img_header = convertView.findViewById(R.id.img_header);
                holderView.tv_name = convertView.findViewById(R.id.tv_name);
                holderView.tv_time = convertView.findViewById(R.id.tv_time);
                holderView.tv_amount = convertView.findViewById(R.id.tv_amount);
                holderView.tv_best = convertView.findViewById(R.id.tv_best);
                convertView.setTag(holderView);
            } else {
                holderView = (ListViewItem) convertView.getTag();
            }

            RedPackageStateDataTO bean = mList.get(position);

            //头像
            String head = bean.getHead();
            // A non-empty URL is passed to the loader, and so is a null head. An empty head skips
            // the call and leaves the image view unchanged.
            if (!"".equals(head)) {
                ImageLoader.getInstance().displayImage(head, holderView.img_header, App.getHeadOptions());
            }
            //名称
            String name = bean.getName();
            Friend friend = SealUserInfoManager.getInstance().getFriendByID(bean.getUid());
            // isDisplayName gates the friend's name here, while initView checks that the display
            // name is not empty.
            if (friend != null && friend.isDisplayName()) {
                name = friend.getDisplayName();
            }
            String money = bean.getMoney();
            //是否是手气最佳 //1手气最佳 0否
            String max = bean.getMax();
            //时间
            String time = bean.getCreateTime();
            holderView.tv_name.setText(name);
            holderView.tv_amount.setText(money + "元");
            holderView.tv_time.setText(time);
            // max is "1" for the best-luck claim. Both branches set the visibility because
            // recycled rows would otherwise keep the badge state of an earlier row.
            if ("1".equals(max)){
                holderView.tv_best.setVisibility(View.VISIBLE);
            }else{
                // INVISIBLE keeps the badge's space, so the other columns line up across rows.
                holderView.tv_best.setVisibility(View.INVISIBLE);

            }
            return convertView;
        }
    }

    /**
     * Row holder stored as the row view's tag by getView.
     */
    public class ListViewItem {
        //头像
        public SelectableRoundedImageView img_header;
        //名称
        public TextView tv_name;
        //时间
        public TextView tv_time;
        //金额
        public TextView tv_amount;

        /**
         * Best-luck badge, shown only when the record's max equals "1".
         */
        public TextView tv_best;
    }

    @Override
    public void onClick(View v) {
        // Routes clicks from the three views registered in initView: back closes the screen,
        // tv_re_package opens the red packet record screen, and tv_to_wallet opens the wallet.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.tv_re_package:
                RedPackageRecordActivity.actionRedPackageRecordAct(this);
                break;
            case R.id.tv_to_wallet:
                MeWalletActivity.actionActivity(this);
                break;
        }
    }
}
