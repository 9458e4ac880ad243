/*
 * Renders each chat message either as a left bubble with the doctor's icon or as a right bubble
 * with the user's icon. Row views are reused through a ViewHolder kept in each view's tag. Items
 * live in ArrayAdapter's own list, which callers fill with addAll and empty with clearEx. An icon
 * is read from a local file when that file exists; otherwise it is first downloaded to that file
 * and then loaded.
 */
package com.jalribex.fma;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalribex.fma.entity.Msg;
import com.jalribex.fma.util.Const;
import com.jalribex.fma.util.HttpUtil;
import com.jalribex.fma.util.HttpUtilListener;
import com.jalribex.fma.util.ImageLoader;
import com.jalribex.fma.util.Utils;

import java.io.File;

public class MessageAdapter extends ArrayAdapter<Msg>
{
	private static String TAG=MessageAdapter.class.getSimpleName();
	private ImageLoader il;
	private int resourceId;
	private String doctorIcon;
	private String userIcon;
	
	public MessageAdapter(Context context,int textViewResourceId,String doctorIcon,String userIcon){
		// Starts with an empty list; callers add the items later.
		super(context,textViewResourceId);
		
		try{
			resourceId=textViewResourceId;
			this.doctorIcon=doctorIcon;
			this.userIcon=userIcon;
			
			// 图标加载
			il=new ImageLoader(context,0,0,false);
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
	}

	@Override
	public View getView(int position,View convertView,ViewGroup parent){
		Msg msg=getItem(position);
		
		View view;
		ViewHolder viewHolder;
		// A fresh row is inflated only when no recycled view is offered; otherwise the holder
		// stored on the recycled view is reused.
		if(convertView==null){
			view=LayoutInflater.from(getContext()).inflate(resourceId,null);	// 自定义msg_item布局资源
			viewHolder	= new ViewHolder();
			viewHolder.leftMsgLayout = (LinearLayout) view.findViewById(R.id.left_msg_layout);
			viewHolder.rightMsgLayout = (LinearLayout) view.findViewById(R.id.right_msg_layout);
			viewHolder.leftIcon=(ImageView) view.findViewById(R.id.left_icon);
			viewHolder.rightIcon=(ImageView) view.findViewById(R.id.right_icon);
			viewHolder.leftMsg = (TextView) view.findViewById(R.id.left_msg);
			viewHolder.rightMsg = (TextView) view.findViewById(R.id.right_msg);
			view.setTag(viewHolder);	// 将ViewHodler存储在View中
		}
		else{
			view=convertView;
			viewHolder=(ViewHolder)view.getTag();	// 重新获取ViewHodler
		}
		
		// 获得聊天信息
		String tip = msg.getMessage().trim();  
		int uid = msg.getUserId();
		int did = msg.getDocId();
		int mid = msg.getMemId();
		
		// The message text is trimmed and parsed as HTML, so any tags in it display as formatting.
		Spanned html = Html.fromHtml(tip);
		// A message whose userId equals docId came from the doctor, and one whose userId equals
		// memId came from the member. If neither matches, the row keeps whatever visibility and
		// content its views already had.
		if (uid == did) {	// 医生
			viewHolder.rightMsgLayout.setVisibility(View.GONE);  
			viewHolder.leftMsgLayout.setVisibility(View.VISIBLE);
			viewHolder.leftMsg.setText(html);
			loadIcon(doctorIcon,viewHolder.leftIcon);
        }
		else if (uid == mid) {  // 用户
        	viewHolder.leftMsgLayout.setVisibility(View.GONE);
        	viewHolder.rightMsgLayout.setVisibility(View.VISIBLE);
        	viewHolder.rightMsg.setText(html);
        	loadIcon(userIcon,viewHolder.rightIcon);
		}  

        return view;
	}
	
	/**
	 * Clears the image loader as well as the items; it is called on each reload and when the
	 * activity is destroyed.
	 */
	public void clearEx(){
		try{
			if(il!=null)
				il.clearEx();
			clear();
		}
		catch(Exception ex){
			Log.e(TAG,ex.getMessage(),ex);
		}
	}
	
	private void loadIcon(String headIcon,final ImageView iv){
		// An empty icon loads nothing, so the ImageView keeps whatever image it already shows.
		if(!Utils.isEmpty(headIcon)){
			// Removing the server host turns an absolute icon address into the path used both for
			// the download and, through toFileName, for the local file name. For example,
			// SERVER_HOST + "/img/a.png" becomes "/img/a.png".
			final String url=headIcon.replace(Const.SERVER_HOST,"");
			final String fileName=Utils.toFileName(url);
			
			File file=new File(fileName);
			if(file.exists()){
				il.loadFile(iv,fileName);
			}
			else{
				// 图片下载
				HttpUtil.doDownload(getContext(),"",url,fileName,new HttpUtilListener(){
					@Override
					public void onFinish(String filePath) {
						il.loadFile(iv,fileName);
					}
					@Override
					public void onError(Exception e) {
						Log.e(TAG,e.getMessage(),e);
					}
				});
			}
		}
	}
	
    class ViewHolder{  
        ImageView leftIcon;  
        ImageView rightIcon;  
        TextView leftMsg;  
        TextView rightMsg;  
        LinearLayout leftMsgLayout;  
        LinearLayout rightMsgLayout;  
    }  


}
