/*
 * Shows the chat between the signed-in family member and their doctor, and sends new messages.
 * onCreate reads userId from default shared preferences and looks up that user and their doctor in
 * the local database. Only when both exist does it build the adapter, wire the send button and
 * load stored messages. Sending writes the message locally, uploads it, then downloads fresh
 * messages; the refresh menu item runs the same download. loadMessage is the single path that
 * rebuilds the list from the database.
 */
package com.jalribex.fma;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.jalribex.fma.entity.Msg;
import com.jalribex.fma.entity.User;
import com.jalribex.fma.util.DbHelper;
import com.jalribex.fma.util.HttpUtilListener;
import com.jalribex.fma.util.SqlUtils;
import com.jalribex.fma.util.Utils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

// 咨询消息处理
public class MessageActivity extends BaseActivity implements View.OnClickListener
{	
	private static String TAG=MessageActivity.class.getSimpleName();
	private ListView lvMsgList;	// 消息列表
	private EditText tvMsgContent;	// 消息内容
	private Button btnMsgSend;	// 发送消息按钮
	private int userId;
	private int doctorId;
	private List<Msg> msgs;
	private MessageAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		try{
			setContentView(R.layout.activity_message);
			
			Utils.setTitleBar(this);	//标题栏
			
			lvMsgList=(ListView)findViewById(R.id.lvMsgList);
			tvMsgContent=(EditText)findViewById(R.id.tvMsgContent);
			btnMsgSend=(Button)findViewById(R.id.btnMsgSend);
			
			SharedPreferences pref=PreferenceManager.getDefaultSharedPreferences(this);
			// This is 0 when no login has been saved; in that case nothing below runs and adapter
			// stays null.
			userId = pref.getInt("userId",0);	// 家人ID
			if(userId>0){
				User user=DbHelper.getUserById(this,userId);
				if(user!=null){
					doctorId=user.getDoctorId();
					User doctor=DbHelper.getUserById(this,doctorId);
					if(doctor!=null){
						// 消息对话框
						adapter=new MessageAdapter(this,R.layout.msg_item,doctor.getHeadIcon(),user.getHeadIcon());
						lvMsgList.setAdapter(adapter);
						btnMsgSend.setOnClickListener(this);        
	
				        // 加载本地消息
				        loadMessage();
					}
				}
			}
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	try{
    		// adapter is null when onCreate could not find the user or the doctor.
    		if(adapter!=null)
    			adapter.clearEx();
    	}
    	catch(Exception ex){
    		Log.e(TAG,ex.getMessage(),ex);
    	}
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		try{
			getMenuInflater().inflate(R.menu.message,menu);
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		try{
			switch(item.getItemId()){
			case android.R.id.home:
				this.finish();
				return true;
			case R.id.action_refresh_msg:
				downloadMessage();
				return true;
			}
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onClick(View v){
		try{
			switch(v.getId()){
			case R.id.btnMsgSend:
				sendMessage();
				break;
			}
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
	}
    
    private void loadMessage(){
    	// Emptying the list first keeps repeated loads from duplicating rows.
    	if(adapter.getCount()>0)
			adapter.clearEx();
    	
		// 本地数据库
    	List<Msg> items=DbHelper.findAllMsgsByUserId(this,userId);
		// Sets stat to 1 on every stored message whose memId is this user, right after they are
		// read.
		String sql="update Msg set stat=1 where memId=?";
		SqlUtils.set(this,sql,new Object[]{userId});
		
		if(items!=null && items.size()>0){
        	msgs=items;
        }
		else
        	msgs=new ArrayList<Msg>();
        
		adapter.addAll(msgs);
		// Scrolls to the last row of the list.
		lvMsgList.setSelection(lvMsgList.getCount()-1);
    }
    
    private void sendMessage(){
		if(userId>0 && doctorId>0){
	    	String tip = tvMsgContent.getText().toString();
			if(!Utils.isEmpty(tip)){
				Date now=new Date();
				final Msg msg=new Msg();
				// userId and memId both hold the sender, so MessageAdapter, which compares userId
				// with memId, draws this message on the user side.
				msg.setId(0);
				msg.setSync(1);
				msg.setDocId(doctorId);
				msg.setUserId(userId);
				msg.setMemId(userId);
				
				msg.setMessage(tip);
				msg.setDocStat(1);
				msg.setStat(1);
				msg.setRecordId(0);
				msg.setTime(Utils.formatDateTime(now));
				DbHelper.setMsg(this,msg);
				
				// 发送消息至医生
		        DbHelper.uploadMsg(this,"",msg.getId(),new HttpUtilListener(){
					@Override
					public void onFinish(String response){
						downloadMessage();
				        tvMsgContent.setText("");
					}

					@Override
					public void onError(Exception e) {
						Log.e(TAG,e.getMessage(),e);
						String sql="delete from Msg where id=?";
						SqlUtils.set(MessageActivity.this,sql,new String[]{String.valueOf(msg.getId())});
					}
		        });
			}
		}
    }

    private void downloadMessage(){
        final String msg="消息加载中";
        DbHelper.downloadData(this,msg,"Msg",userId,"0",new HttpUtilListener(){
			@Override
			public void onFinish(String response) {
				// The response is taken as the count of new rows, and the list is rebuilt only
				// when that count is above zero. For example, "0" leaves the current list
				// untouched.
				int cnt=Integer.parseInt(response);
				if(cnt>0)
		        	loadMessage();
			}

			@Override
			public void onError(Exception e) {
				Utils.alert(MessageActivity.this,"提示","加载失败");
			}
        });
    }
}
