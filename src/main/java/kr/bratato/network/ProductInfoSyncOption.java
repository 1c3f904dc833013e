/*
 * Decodes a product-info sync option from a Packet. The constructor reads, in order, a uint8
 * product type, a uint32 product code and two length-prefixed strings for name and version. The
 * two Parse methods map the numbers so that any unknown value becomes an Unknown constant.
 */
package kr.bratato.network;

import java.io.UnsupportedEncodingException;

public class ProductInfoSyncOption extends SyncOption {

	public static ProductType ParseProductType(int dataByte) {
		
		ProductType[] allProductTypes = ProductType.values();
		
		// Only ordinals 1 to 5 map directly; 0, 6 and anything else give ProductTypeUnknown.
		if(0 < dataByte && dataByte < ProductType.MaxProductType.ordinal()) {
			return allProductTypes[dataByte];
		}
		
		return ProductType.ProductTypeUnknown;
	}
	
	public static ProductCode ParseProductCode(long code) {
		
		ProductCode[] allProductCodes = ProductCode.values();
		
		// Codes from 1 to 619 are searched linearly by value; a code in that range but not listed,
		// such as 110, still gives ProductCodeUnknown.
		if(0 < code && code < ProductCode.MaxProductCode.code()) {
			for(int i = 0; i < allProductCodes.length; ++i) {
				if(allProductCodes[i].code() == code) {
					return allProductCodes[i];
				}
			}
			
			return ProductCode.ProductCodeUnknown;
		}
		
		return ProductCode.ProductCodeUnknown;
	}
	
	public static enum ProductType {	
		ProductTypeUnknown,		
		ProductTypeRemoteClient,	
		ProductTypeVideoRecorder,
		ProductTypeTransmitter,
		ProductTypeIPCamera,
		ProductTypeStreamServer,
		MaxProductType
	}
	
	public static enum ProductCode {
		ProductCodeUnknown(0),			
		ProductCodeNemon(1),			
		ProductCodeSD8(108),			
		ProductCodeSD16(116),			
		ProductCodeHD04(204),					
		ProductCodeHD08(208),					
		ProductCodeHD16(216),					
		ProductCodeHD04P(304),	
		ProductCodeHD08P(308),	
		ProductCodeHD16P(316),	
		ProductCodeHDV04P(404),	
		ProductCodeHDM04(504),		
		ProductCodeHDM08(508),
		ProductCodeHDTOA04P(604),
		ProductCodeHDTOA08P(608),
	    ProductCodeHDTOA16P(616),
	    /**
	     * Equals 620, the exclusive upper bound that ParseProductCode checks.
	     */
	    MaxProductCode(ProductCodeHDTOA16P.code() + 4);
	   	    
		private final int _code;

		ProductCode(int code) {
			_code =  code;
		}

		public int code() { return _code; }
	}	
	
	String productName;
	String productVersion;

	private ProductType productType;
	private ProductCode productCode;
	
	public ProductInfoSyncOption() {
		
	}

	public ProductInfoSyncOption(Packet p, int length)
	{
        initWithType(SyncOptionType.SyncOptionTypeProductInfo, length);

		productType = ParseProductType(p.getUint8());
		productCode = ParseProductCode(p.getUint32());
		
		// If decoding throws UnsupportedEncodingException, the stack trace is printed and the
		// unread name fields stay null; an IllegalArgumentException from getString is not caught.
		try {
			productName = p.getString();
			productVersion = p.getString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	}

	
}
