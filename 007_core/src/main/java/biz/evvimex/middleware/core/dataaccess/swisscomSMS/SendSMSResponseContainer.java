/*
 * Gson parsing target for the send-SMS response. The isSuccess methods walk down the nested levels
 * to the array of delivery entries. They return false when any level is missing. The
 * getDeliveryStates methods return null at a missing level instead.
 */
package biz.evvimex.middleware.core.dataaccess.swisscomSMS;

import org.apache.commons.lang3.StringUtils;

public class SendSMSResponseContainer {
	
	public static class SwisscomSendSMSResponse {
		
		public SendSMSDeliveryInfoList deliveryInfoList;

		public static final class SendSMSDeliveryInfoList {
			public static final class SendSMSDeliveryInfo {
				
				public String address;
				
				public String deliveryStatus;
				
				public boolean isSuccess() {
					// An exact, case-sensitive match; a null or different status gives false.
					return "DeliveredToNetwork".equals(this.deliveryStatus);
				}
				
				@Override
				public String toString() {
					return new StringBuilder(String.valueOf(this.address))
							.append("='").append(this.deliveryStatus).append("'")
							.toString();
				}
			}
			
			public SendSMSDeliveryInfo[] deliveryInfo;
			
			/**
			 * Fails on a missing array or any null or unsuccessful entry; an empty array returns
			 * true because the loop never runs.
			 */
			public boolean isSuccess() {
				if (this.deliveryInfo == null) {
					return false;
				}
				
				for (SendSMSDeliveryInfo deliveryInfoItem : this.deliveryInfo) {
					if (deliveryInfoItem == null || !deliveryInfoItem.isSuccess())
						return false;
				}
				
				return true;
			}
			
			public String getDeliveryStates() {
				// Joins each entry's "address='status'" form with commas, e.g.
				// "x='DeliveredToNetwork',y='other'"; StringUtils.join returns null for a null
				// array.
				return StringUtils.join(this.deliveryInfo, ",");
			}
		}

		public boolean isSuccess() {
			if (this.deliveryInfoList == null)
				return false;
			return this.deliveryInfoList.isSuccess();
		}

		public String getDeliveryStates() {
			if (this.deliveryInfoList == null)
				return null;
			return this.deliveryInfoList.getDeliveryStates();
		}
	}
	
	public SwisscomSendSMSResponse outboundSMSMessageRequest;

	public boolean isSuccess() {
		if (this.outboundSMSMessageRequest == null)
			return false;
		return this.outboundSMSMessageRequest.isSuccess();
	}

	public String getDeliveryStates() {
		if (this.outboundSMSMessageRequest == null)
			return null;
		return this.outboundSMSMessageRequest.getDeliveryStates();
	}
}
