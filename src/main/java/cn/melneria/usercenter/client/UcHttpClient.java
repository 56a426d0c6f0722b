/*
 * Posts form requests to a remote user-center server and turns its replies into return values or
 * UcClientException. Callers set the HttpClient and ucServer before any call, and can forward the
 * incoming servlet request's cookies with setRequest. Each public operation checks its arguments,
 * builds name-value pairs and calls httpCall, which returns the whole response body as one string.
 * Messaging and feed calls parse that body as JSON, while the activation and lock checks compare
 * the trimmed body with "true". All calls on one instance share the HttpClient and its cookie
 * state.
 */
package cn.melneria.usercenter.client;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URLEncoder;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpState;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONException;
import org.json.JSONObject;

/**
<p>
 	用户中心通讯包
	1.请求端可以方便的对应用发送消息
	2.请求端可以产生一个用户动态
<p>
<p>
	注意:用户中心使用到cookie,请求端使用ucServer是需要设置HttpClient,以及进行cookie到请求端的转发
	      如果与用户信息完全无关可不进行设置
<p>
 */
public class UcHttpClient {
	/**
	 * Every call uses this client, and setRequest replaces its whole cookie state, so an instance
	 * carries the cookies of the last request forwarded.
	 */
	HttpClient httpClient;
	/**
	 * Base address; each operation appends a path that begins with a slash.
	 */
	String ucServer;
	/**
	 * 将request中的cookie信息转发到远程.
	 * 对与用户信息完全无关的操作,此方法可以不调用.
	 * @param request
	 */
    public void setRequest(HttpServletRequest request) {
    	// A fresh state is built each time, so cookies from a request forwarded earlier are
    	// dropped when this one is installed below.
    	HttpState initialState = new HttpState();
    	// httpClient must already be set, since its params are touched first.
    	httpClient.getParams().setCookiePolicy(CookiePolicy.RFC_2109);
        Cookie[] cookies = request.getCookies();
        // getCookies returns null when the request has no cookies; an empty state is still
        // installed in that case.
        if (cookies != null) {
            for (Cookie reqCookie : cookies) {
                org.apache.commons.httpclient.Cookie cookie = new org.apache.commons.httpclient.Cookie();
                // Only name and value come from the browser cookie; the domain is rewritten to the
                // server's root domain and the path to "/", e.g. server name a.pcx.com.cn gives
                // domain .pcx.com.cn.
                cookie.setDomain(UcHttpClient.getRootDomain(request.getServerName()));
                cookie.setPath("/");

                cookie.setName(reqCookie.getName());
                cookie.setValue(reqCookie.getValue());
                initialState.addCookie(cookie);

                //debug用
                System.out.println(reqCookie.getDomain() + ":" + reqCookie.getName());
            }
        }
        httpClient.setState(initialState);
    }
    /**
     * 设置httpClient.
     * @param httpClient
     */
    public void setHttpClient(HttpClient httpClient) {
		this.httpClient = httpClient;
	}
	/**
	 * 设置httpClient并且将request中cookie传递给用户中心.
	 * @param httpClient
	 * @param request
	 */
	public void setHttpClient(HttpClient httpClient,HttpServletRequest request) {
		this.httpClient = httpClient;
		// The client is stored first because setRequest reads it.
		setRequest(request);
	}
	/**
	 * 设置远程用户中心地址
	 * @param ucServer
	 */
	public void setUcServer(String ucServer) {
		this.ucServer = ucServer;
	}
	/**
	 * 发送短消息
	 * @param receiverId 消息接收人ID
	 * @param title 消息标题，不能超过 80 个字符
	 * @param content 消息内容，不能超过250个字符
	 * @return 返回码
	 * @throws UcClientException
	 */
	public int sendMessage(long receiverId,String title,String content) throws UcClientException{
		 // Rejects receiver 0, a null or empty title or content, a title over 80 characters and
		 // content over 250; negative receiver ids get through.
		 if (receiverId==0 || title==null || "".equals(title) || title.length()>80  || content== null || "".equals(content) || content.length()>250 ){
			 throw new UcClientException("parameter errors");
		 }
		 String jsonString="";
		 int retCode=0;
		 try{
			 NameValuePair[] params=new NameValuePair[3];
			 params[0]= new NameValuePair("receiverId",Long.toString(receiverId));
			 params[1]= new NameValuePair("title",URLEncoder.encode(title,"UTF-8"));
			 params[2]= new NameValuePair("content",URLEncoder.encode(content,"UTF-8"));
			 // Transport and non-200 failures arrive here already as UcClientException and pass
			 // straight out; the catches below handle only encoding and JSON errors.
			 jsonString= this.httpCall( this.ucServer+"/action/message/sendone.jsp", params );
			 JSONObject json = new JSONObject(jsonString);
			 System.out.println(jsonString);
			 retCode=json.getInt("retCode");
			 String retInfo=json.getString("retInfo");
			 // A positive retCode is a server-side error whose retInfo becomes the message; zero
			 // or a negative code is returned to the caller.
			 if (retCode>0){
				 throw new UcClientException(retInfo);
			 }
		 }catch(java.io.UnsupportedEncodingException ex){
			 ex.printStackTrace();
			 throw new UcClientException("内容编码错误");
		 }catch(org.json.JSONException ex){
			 ex.printStackTrace();
			 // The message carries the raw reply that failed to parse; a missing retCode or
			 // retInfo also ends here.
			 throw new UcClientException("返回数据格式错："+jsonString,ex);
		 }
		 return retCode;
	}
	
	/**
	 * 发送应用消息
	 * @param senderId 消息发送人ID
	 * @param receiverId 消息接收人ID
	 * @param title 消息标题，不能超过 80 个字符
	 * @param content 消息内容，
	 * @param applicationId 发送应用ID
	 * @param isIframe 应用内容是否显示在iframe中
	 * @param iframeUrl 应用内容iframe url 地址
	 * @param iframeWidth 应用窗口宽度
	 * @param iframeHeight 应用窗口高度
	 * @return 返回码
	 * @throws UcClientException
	 */
	public int sendAppMessage(long senderId, long receiverId,String title,String content, int applicationId, boolean isIframe, String iframeUrl, int iframeWidth, int iframeHeight) throws UcClientException{
		 // Unlike sendMessage, content length has no limit and applicationId must be positive;
		 // senderId is not checked.
		 if (receiverId==0 || title==null ||"".equals(title) || title.length()>80 || content== null || "".equals(content) || applicationId <= 0){
			 throw new UcClientException("parameter errors");
		 }
		 String jsonString="";
		 int retCode=0;
		 try{
			 NameValuePair[] params=new NameValuePair[9];
			 params[0]= new NameValuePair("receiverId",Long.toString(receiverId));
			 params[1]= new NameValuePair("title",URLEncoder.encode(title,"UTF-8"));
			 params[2]= new NameValuePair("content",URLEncoder.encode(content,"UTF-8"));
			 params[3]= new NameValuePair("applicationId", Integer.toString(applicationId));
			 params[4]= new NameValuePair("senderId",Long.toString(senderId));
			 params[5]= new NameValuePair("isIframe",Boolean.toString(isIframe));
			 // iframeUrl is passed as given, without the UTF-8 encoding applied to title and
			 // content.
			 params[6]= new NameValuePair("iframeUrl",iframeUrl);
			 params[7]= new NameValuePair("iframeWidth",Integer.toString(iframeWidth));
			 params[8]= new NameValuePair("iframeHeight",Integer.toString(iframeHeight));
			 
			 jsonString= this.httpCall( this.ucServer+"/action/message/sendappmsg.jsp", params );
			 JSONObject json = new JSONObject(jsonString);
			 System.out.println(jsonString);
			 retCode=json.getInt("retCode");
			 String retInfo=json.getString("retInfo");
			 if (retCode>0){
				 throw new UcClientException(retInfo);
			 }
		 }catch(java.io.UnsupportedEncodingException ex){
			 ex.printStackTrace();
			 throw new UcClientException("内容编码错误");
		 }catch(org.json.JSONException ex){
			 ex.printStackTrace();
			 throw new UcClientException("返回数据格式错："+jsonString,ex);
		 }
		 return retCode;
	}
	/**
	 * 在用户动态中添加一条动态
 	 * @param userId 动态持有人ID(一般是动态产生人id)
	 * @param toUserId 动态对应人id
	 * @param typeAlias 动态类型id
	 * @param params 动态参数 ,json.
	 * @return 保存成功与否. 失败时会抛出UcClientException
	 */
	public boolean createUserFeed(long userId,long toUserId,long typeAlias,String params) throws UcClientException{
		// A null payload is sent as an empty string instead of failing.
		if(params == null){
			params = "";
		}
		// toUserId is not checked, so 0 is accepted.
		if(userId <= 0 || typeAlias <= 0 ){
			throw new UcClientException("parameter errors");
		}
		NameValuePair[] nvps=new NameValuePair[5];
		nvps[0]= new NameValuePair("creatorId",userId+"");
		nvps[1]= new NameValuePair("targetUserId",toUserId+"");
		nvps[2]= new NameValuePair("typeId",typeAlias+"");
		try{
			nvps[3]= new NameValuePair("resource",URLEncoder.encode(params,"UTF-8"));
		}catch(java.io.UnsupportedEncodingException e){
			throw new UcClientException("内容编码异常:"+ e.getMessage());
		}
		//增加接口标示
		nvps[4]= new NameValuePair("intf","true");
		String jsonString = httpCall(ucServer+"/action/feed/create.jsp", nvps);
		try{
			JSONObject json = new JSONObject(jsonString);
			 int status = json.getInt("status");
			 // Any non-zero status is a failure whose message is the server's desc followed by all
			 // sent parameters, so the method returns only true.
			 if (status!=0){
				 String statusDesc = json.getString("desc");
				 throw new UcClientException(statusDesc+formatParams(nvps));
			 }
		}catch(JSONException ex){
			 // Also reached when the reply lacks status or, on failure, desc.
			 throw new UcClientException("返回数据格式错："+jsonString+formatParams(nvps),ex);
		}
		return true;
	}
	/**
	 * 获取用户基本信息.
	 * @param uid 用户id
	 * @return 用户实体,如果返回null表示用户不存在.
	 * @throws UcClientException
	 */
	public User getUser(long uid) throws UcClientException{
		if(uid <= 0){
			throw new UcClientException("parameter errors");
		}
		NameValuePair[] nvps=new NameValuePair[1];
		nvps[0]= new NameValuePair("uid",uid+"");
		// Transport failures still throw; only the reply content decides between a user and null.
		String result = httpCall(ucServer+"/intf/getUser.jsp", nvps);
		try{
			JSONObject json=new JSONObject(result);
			// An id of 0 in the reply means the user does not exist.
			if(json.getInt("id")==0){
				return null;
			}
			User user = new User();
			// A missing userName or nickName also raises JSONException and so yields null, not a
			// partly filled User.
			user.setId(json.getLong("id"));
			user.setUserName(json.getString("userName"));
			user.setNickName(json.getString("nickName"));
			return user;//id,userName,nickname
		}catch(JSONException jex){
			//返回数据无法解析时按用户不存在处理
		}
		return null;
	}
	/**
	 * 激活用户
	 * @param uid 用户id
	 * @return 结果
	 * @throws UcClientException
	 */
	public boolean activateUser(long uid) throws UcClientException{
		if(uid <= 0){
			throw new UcClientException("parameter errors");
		}
		NameValuePair[] nvps=new NameValuePair[1];
		nvps[0]= new NameValuePair("uid",uid+"");
		String result = httpCall(ucServer+"/intf/activate.jsp", nvps);
		// The body is trimmed, and any reply other than exactly "true", such as an error text,
		// returns false.
		result = result==null? "" : result.trim();
		if("true".equals(result)){
			return true;
		}
		return false;
	}
	/**
	 * 判断用户是否被激活.
	 * @param uid 用户id
	 * @return 用户被激活true，否则false
	 * @throws UcClientException
	 */
	public boolean isActived(long uid) throws UcClientException{
		if(uid <= 0){
			throw new UcClientException("parameter errors");
		}
		NameValuePair[] nvps=new NameValuePair[1];
		nvps[0]= new NameValuePair("uid",uid+"");
		String result = httpCall(ucServer+"/intf/isActivate.jsp", nvps);
		// Same reply rule as activateUser: only a trimmed body of "true" counts as activated.
		result = result==null? "" : result.trim();
		if("true".equals(result)){
			return true;
		}
		return false;
	}
	/**
	 * 判断用户是否被锁定.
	 * @param uid 用户id
	 * @return 用户被锁定true，否则false
	 * @throws UcClientException
	 */
	public boolean isLocked(long uid) throws UcClientException{
		if(uid <= 0){
			throw new UcClientException("parameter errors");
		}
		NameValuePair[] nvps=new NameValuePair[1];
		nvps[0]= new NameValuePair("uid",uid+"");
		String result = httpCall(ucServer+"/intf/isLocked.jsp", nvps);
		// Only a trimmed body of "true" counts as locked; any other reply is false.
		result = result==null? "" : result.trim();
		if("true".equals(result)){
			return true;
		}
		return false;
	}
	
	//请求用户中心操作,返回响应内容
	private String httpCall(String url, NameValuePair[] nvps) throws UcClientException{
		// Each call builds its own PostMethod, which finally releases so the connection returns to
		// the HttpClient even when reading fails.
		PostMethod post = new PostMethod(url);
		int statusCode = HttpStatus.SC_OK;
		try{
			if(nvps!=null){
				post.addParameters(nvps);
			}
			httpClient.executeMethod(post);
			statusCode = post.getStatusCode();
			if(statusCode==HttpStatus.SC_OK){
				// The body is decoded with the platform default charset and its lines are joined
				// without separators, so "true\n" becomes "true".
				BufferedReader br = new BufferedReader(new InputStreamReader(post.getResponseBodyAsStream()));
				String line = null;
				StringBuffer sb = new StringBuffer();
				while((line = br.readLine()) != null) {
					sb.append(line);
				}
				br.close();
				return sb.toString();
			}else{
			   // The catch below catches this exception and replaces it, so callers see a message
			   // without statusText.
			   throw new UcClientException("请求失败,url:"+url+", statusCode:"+statusCode+", statusText:"+post.getStatusText()+formatParams(nvps));
			}
		}catch(Exception e){
			e.printStackTrace(System.out);
			// If executeMethod itself throws, statusCode still holds its initial 200, and that
			// value appears in the message.
			throw new UcClientException("请求失败,url:"+url+", statusCode:"+statusCode+formatParams(nvps));
		} finally {
			// Errors while releasing are only printed, so the result or exception of the try block
			// is what the caller gets.
			try{
				post.releaseConnection();
			}catch(Exception e){
				e.printStackTrace(System.out);
			}
		}
	}
	//格式化输出信息
    String formatParams(NameValuePair[] nvps) {
        // Writes each pair as name:value after a PARAMS header and ends with a newline, for use in
        // error messages; nvps must not be null.
        StringBuffer sb = new StringBuffer();
        sb.append("\nPARAMS - ");
        for(int i=0; i<nvps.length; i++){
            NameValuePair  nvp = nvps[i];
            sb.append(nvp.getName()).append(":").append(nvp.getValue()).append(", ");
        }
        sb.append("\n");
        return sb.toString();
    }
    //静态工具类方法,返回当前域名的根域名
    public static String getRootDomain(String servername){
        // A null server name gives a null domain.
        if(servername == null) return null;
        return servername.replaceFirst(".+?\\.(pc.+?)\\.com\\.cn$",".$1.com.cn");
    }
}
