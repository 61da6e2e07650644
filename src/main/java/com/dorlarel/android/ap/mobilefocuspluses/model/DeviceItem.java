/*
 * Holds one configured recorder connection: its stored row id, display name, credentials, address
 * and port, model and product ids, stream, event and connection settings, and server UUID. Most
 * members are plain getters and setters; the address getter can rewrite both the address and the
 * port when read, and toString prints every field except ConnMethod.
 */
package com.dorlarel.android.ap.mobilefocuspluses.model;

import com.dorlarel.android.net.NetUtils;

public class DeviceItem
{
    //Device
	private long _RowID	= 0;
	private String DeviceName=null;
	private String UserName=null;
	private String UserPassword=null;
	private String URL_IP=null;
	private int PortNum	= 0;
	private int ModelID	= 0;
    private int ProductType=0;
    /**
     * Defaults to 1 rather than 0, and ServerUUID defaults to an empty string rather than null.
     */
    private int StreamSourceType=1;
    private String ServerUUID="";
    private int EventType=0;
    private int ConnMethod=0;

	public long get_RowID() {
		return _RowID;
	}
	public void set_RowID(long _RowID) {
		this._RowID = _RowID;
	}
	public String getDeviceName() {
		return DeviceName;
	}
	public void setDeviceName(String deviceName) {
		this.DeviceName = deviceName;
	}
	public String getUserName() {
		return UserName;
	}
	public void setUserName(String UserName) {
		this.UserName = UserName;
	}
	public String getUserPassword() {
		return UserPassword;
	}
	public void setUserPassword(String UserPassword) {
		this.UserPassword = UserPassword;
	}

	public int getPortNum() {
		return PortNum;
	}
	public void setPortNum(int PortNum) {
		this.PortNum = PortNum;
	}
	public int getModelID() {
		return ModelID;
	}
	public void setModelID(int modelid) {
		this.ModelID = modelid;
	}
	public int getProductType() {
		return ProductType;
	}
	public void setProductType(int producttype) {
		this.ProductType = producttype;
	}

    public int getStreamSourceType()
    {
        return this.StreamSourceType;
    }

    public void setStreamSourceType(int streamsourcetype)
    {
        this.StreamSourceType = streamsourcetype;
    }

    public String getServerUUID()
    {
        return this.ServerUUID;
    }

    public void setServerUUID(String serveruuid)
    {
        this.ServerUUID = serveruuid;
    }

    public int getEventType()
    {
        return this.EventType;
    }

    public void setEventType(int eventtype)
    {
        this.EventType = eventtype;
    }

    public void setConnMethod(int connmethod)
    {
        this.ConnMethod=connmethod;
    }

    public int getConnMethod()
    {
        return this.ConnMethod;
    }

    public void setURL_IP(String ip)
    {
        this.URL_IP=ip;
    }

    public String getURL_IP()//resolves DDNS host names to the real IP and port
    {
        if (URL_IP!=null)
        {
            // Only the two listed dynamic DNS hosts are looked up, and the lookup URL is built
            // from the current PortNum, so the port must be set before this is first read.
            if (URL_IP.toLowerCase().contains("dyndns-one.example")||URL_IP.toLowerCase().contains("dyndns-two.example"))
            {
                String[] retvals=NetUtils.getRealIP( "http://"+URL_IP+":"+PortNum +"/");
                if (retvals!=null)
                {
                    // Both fields are overwritten, so getPortNum returns the resolved port only
                    // after this getter has run; if the port part is missing or not numeric, the
                    // catch keeps the old port while the address is already replaced.
                    URL_IP=retvals[0];
                    try{PortNum=Integer.parseInt(retvals[1]);}catch(Exception ex){}
                }
            }
        }
        return URL_IP;
    }

	@Override
	public String toString()
	{
		StringBuilder sb=new StringBuilder();
		sb.append(this.getClass().getSimpleName());
        sb.append("[");
        sb.append("DeviceID=");
        sb.append(_RowID);
        sb.append(", DeviceName=");
        sb.append(DeviceName);
        sb.append(", UserName=");
        sb.append(UserName);
        sb.append(", UserPassword=");
        sb.append(UserPassword);
        sb.append(", URL_IP=");
        sb.append(URL_IP);
        sb.append(", PortNum=");
        sb.append(PortNum);
        sb.append(", ProductType=");
        sb.append(ProductType);
        sb.append(", ModelID=");
        sb.append(ModelID);
        sb.append(", StreamSourceType=");
        sb.append(StreamSourceType);
        sb.append(", ServerUUID=");
        sb.append(ServerUUID);
        sb.append(", EventType=");
        sb.append(EventType);
        sb.append(", ");
        sb.append("]\n");
		return sb.toString();
	}
}
