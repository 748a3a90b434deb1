/*
 * Defines the Java-side message model for the connection protocol and plugs it into
 * BaseNativeParser. doDataParser hands raw bytes to ConnectProtoNative.nativeParse, which returns
 * a YYConnectProto subclass. Callers read getUri() to learn which subclass they hold, then read
 * its public fields. Nested enums map wire integers to constants through static valueOf(int)
 * methods that return null for unknown codes, and their value() results feed the native request
 * builders.
 */
package com.duowan.mobile.parser;

import com.duowan.mobile.protocol.IProto;

import java.util.List;

public class ConnectProtoParser extends BaseNativeParser {
	
    /**
     * Base of every parsed connection message. Each subclass below overrides getUri with its own
     * Type, so callers can switch on the Type instead of testing instanceof. A plain base instance
     * reports INVALID_PROTOCOL_VALUE.
     */
    public static class YYConnectProto implements IProto{
        
        /**
         * Constants carry no explicit codes. Each of the nine subclasses returns a different one
         * of the nine non-INVALID constants.
         */
        public enum Type  
        {
            INVALID_PROTOCOL_VALUE,
            EXCHANGE_KEY_ACK,
            HEART_BEAT_REQ,
            HEART_BEAT_ACK,
            TRANSMIT_DATA_NOTIFY,
            SHUTDOWN_NOTIFY,
            ISP_TYPE_CHANGED,
            UPDATE_IGNORE_PUSH_ACK,
            GET_TICKET_ACK,
            ANTI_REQUEST
        }

        @Override
        public Type getUri() {
            return Type.INVALID_PROTOCOL_VALUE;
        }
    }
    
    /**
     * Codes start at 1, so 0, the field's initial value, matches no constant.
     */
    public enum TransmitType {
    	TRANSMIT_SOC(1),
    	TRANSMIT_XMAN(2),
    	IM_XMAN(3),
    	TRANSMIT_KUAINAN(4),
    	TRANSMIT_JOB(5),
    	SESSION_SERVICE(6),
    	IM_APP(7),
    	ONLINE_PRIV(8);
    	private int mValue = 0;
    	
    	TransmitType(int value) {
    		this.mValue = value;
    	}
    	public int value(){
    		return this.mValue;
    	}
    	/**
    	 * Reverse lookup from a wire code to a constant. For example, valueOf(6) gives
    	 * SESSION_SERVICE, while valueOf(0) or valueOf(9) gives null, so callers must null-check.
    	 * It overloads rather than replaces Enum.valueOf(String).
    	 */
    	public static TransmitType valueOf(int type) {
    		switch(type) {
    		case 1: return TRANSMIT_SOC;
    		case 2: return TRANSMIT_XMAN;
    		case 3: return IM_XMAN;
    		case 4: return TRANSMIT_KUAINAN;
    		case 5: return TRANSMIT_JOB;
    		case 6: return SESSION_SERVICE;
    		case 7: return IM_APP;
    		case 8: return ONLINE_PRIV;
    		default: return null;
    		}
    	}
    }
    
    public static class ExchangeKeyAck extends YYConnectProto{
        
        public enum Result {
            SUCCESS, // 成功解密
            UNKNOWN_ERROR,  // 未知错误
            INVALID_REQ; // 请求错误
            
            /**
             * Codes 0, 1 and 2 map in declaration order. Any other code yields null rather than an
             * exception.
             */
            public static ExchangeKeyAck.Result valueOf(int i) {
                switch (i) {
                case 0: return SUCCESS;
                case 1: return UNKNOWN_ERROR;
                case 2: return INVALID_REQ;
                default:return null;
                }
            }
        }
        
        public Result result;
        public byte[] encrypted_rc4_key; //加密后的rc4密钥
        /**网关线路*/
        public List<String> gateway_list; /*网关线路*/
        /**
         * Boxed Integer fields stay null until assigned. That lets a reader tell an absent value
         * from zero, but unboxing a null one throws NullPointerException.
         */
        public Integer heartbeat_interval; /*心跳间隔*/
        public Integer gateway_tts; /*网关包转换颗粒*/
        public Integer server_version; //协议版本号
        
        @Override
        public Type getUri() {
            return Type.EXCHANGE_KEY_ACK;
        }
    }
    
    public static class HeartBeatReq extends YYConnectProto{

        public byte[] challenge; /*challenge请求串*/
        public Integer local_time;
        
        @Override
        public Type getUri() {
            return Type.HEART_BEAT_REQ;
        }
    }
    
    public static class HeartBeatAck extends YYConnectProto{
        public byte[] response; /*challenge应答串*/
        public Integer local_time;

        @Override
        public Type getUri() {
            return Type.HEART_BEAT_ACK;
        }
    }
    
    /** <p> 防作弊校验请求
     */
    public static class AntiRequest  extends YYConnectProto {
        public byte[] req;
        public Integer max_version;

        @Override
        public Type getUri() {
            return Type.ANTI_REQUEST;
        }
        
    }
    
    /** 透传数据通知消息体
     */
    public static class TransmitDataNotify extends YYConnectProto{
        public Integer from_uid;
        public byte[] data;
        /**
         * May be null, for example when no known TransmitType matched. A switch on a null enum
         * throws NullPointerException, so test it first.
         */
        public TransmitType type;

        @Override
        public Type getUri() {
            return Type.TRANSMIT_DATA_NOTIFY;
        }
    }

    public static class ShutdownNotify extends YYConnectProto {
        public Integer dead_after_seconds;

        @Override
        public Type getUri() {
            return Type.SHUTDOWN_NOTIFY;
        }
    }
    
    public static class IspTypeChanged extends YYConnectProto {
        public IspType type;

        @Override
        public Type getUri() {
            return Type.ISP_TYPE_CHANGED;
        }
    }


    
    /**
     * The codes 0 and 1 given to the constructor are the same ones valueOf accepts. value() is
     * what ConnectProtoNative.toUpdateIgnorePushReq(PushType, boolean) sends.
     */
    public static enum PushType {
    	IM_PUSH(0),
		SESSION_PUSH(1);
		private int mValue = 0;
		public int value(){
			return this.mValue;
		}
    	PushType(int value){
    		this.mValue = value;
    	}
		public static PushType valueOf(int value) {
			switch (value) {
			case 0:return PushType.IM_PUSH;
			case 1:return PushType.SESSION_PUSH;
			default:return null;
			}
		}
    }
    
    public static class UpdateIgnorePushAck extends YYConnectProto {
    	public static enum Result {
    		SUCCESS,
    		INVALID_REQ,
    		NOT_LOGIN;
    		
	    	/**
	    	 * Maps 0 to 2 in declaration order, matching the comment on result. Any other code
	    	 * gives null.
	    	 */
	    	public static Result valueOf(int result) {
	    		switch (result) {
				case 0:return Result.SUCCESS;
				case 1:return Result.INVALID_REQ;
				case 2:return Result.NOT_LOGIN;
				default:return null;
				}
			}
    	}
		public Result result; /* 0:成功, 1:无效请求, 2:未登录 */
		public PushType type;
		public Boolean is_ignore;

		@Override
		public Type getUri() {
			return Type.UPDATE_IGNORE_PUSH_ACK;
		}
    }
    
    public static class GetTicketAck extends YYConnectProto {
    	public static enum Result {
    		SUCCESS,
    		INVALID_REQ,
    		SERVER_ERROR;
    		
	    	/**
	    	 * Same scheme as the result enum above: 0, 1 and 2 in declaration order, and null for
	    	 * anything else.
	    	 */
	    	public static Result valueOf(int result) {
	    		switch (result) {
				case 0:return Result.SUCCESS;
				case 1:return Result.INVALID_REQ;
				case 2:return Result.SERVER_ERROR;
				default:return null;
				}
	    	}
    	}

    	public Result result;/**<0 success, 1 invalid request, 2 server error*/
    	public Integer appid;/**<uri appid*/
    	public Integer imid;/**<uri imid*/
    	public byte[] ticket;/**<ticket*/
    	public Integer expire;/**<expire unix time stamp in seconds*/
    	public Integer timestamp;

		@Override
		public Type getUri() {
			return Type.GET_TICKET_ACK;
		}
    }
    
    /**
     * Plain data holder passed to ConnectProtoNative.toUploadStatistics. Every field is a boxed
     * number or a String, so any field never set stays null.
     */
    public static class StatisticsPack {
    	/**<用户id*/
    	public Integer to;
    	/**<客户端event号*/
    	public Integer evt;
    	/**<消息来源*/
    	public Integer from;
    	/**<错误信息*/
    	public Integer err;
    	/**<耗时*/
    	public Integer tts;
    	/**<session id 频道id*/
    	public Integer sid;
    	/**<日志发送时客户端网络类型 */
    	public String ntm;
    	/**<网络质量 网络分级信息*/
		public Integer loc;
		/**<网络质量 网络周接入区域码等信息*/
		public Integer lac;
		/**<网络质量 网络g周接入区域码等信息*/
		public Integer rec;
		/**<主环境*/
		public String szl;
		/**<子环境*/
		public String sof;
		/**<主模块*/
		public Integer mod;
		/**<子模块*/
		public String act;
		/**<手机机型*/
		public String sjm;
		/**<手机品牌*/
		public String sjp;
		/**<频道主id*/
		public Integer tuid;
		/**<手机公网ip*/
		public String fip;
		/**<y网内部需求  子事件类型  1-gateawy 2-uri 3-charge 4 -media 5-other 6 -wifi7 -g**/
		public Integer typ;
		/**<y网内部需求  子事件类型  wifi rssi**/
		public Integer rtt;
		/**<y网内部需求  客户端上次rxtx间隔时间**/
		public Integer rttc;
		/**<y网内部需求  登陆前流量使用情况**/
		public Integer tnet;
		public Integer ctp;
		public String s1;
		public String s2;
		public String s3;
		public String s4;
		public String s5;
		public String s6;
		public String s7;
		public String s8;
		public String s9;
		public String s10;
		
		public Integer p1;
		public Integer p2;
		public Integer p3;
		public Integer p4;
		public Integer p5;
		public Integer p6;
		public Integer p7;
		public Integer p8;
		public Integer p9;
		public Integer p10;
		
		public Integer tts1;
		public Integer tts2;
		public Integer tts3;
		public Integer tts4;
		
		//条数
		public Integer size;
		public Integer result;
    }
    
    /**
     * Codes run from 0 to 2. value() is what ConnectProtoNative.toUpdatePushIdEvent(String,
     * PushIdType) sends, and valueOf returns null for any other code.
     */
    public static enum PushIdType {
    	IOS(0),
		ANDROID(1),
		ANDROID_GCM(2);
		private int mValue = 0;
		public int value(){
			return this.mValue;
		}
    	PushIdType(int value){
    		this.mValue = value;
    	}
		public static PushIdType valueOf(int value) {
			switch (value) {
			case 0:return IOS;
			case 1:return ANDROID;
			case 2:return ANDROID_GCM;
			default:return null;
			}
		}
    }
    /**
     * Delegates entirely to native parsing. The result's getUri() tells the caller which
     * YYConnectProto subclass it received.
     */
    @Override
    public IProto doDataParser(byte[] data) {
        return ConnectProtoNative.nativeParse(data);
    }
}
