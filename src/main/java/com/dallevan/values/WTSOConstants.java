/*
 * Holds the web service endpoint and the XML request bodies sent to it. Each body is a webRequest
 * whose requestAuthentication block carries the web service user name and password, followed by
 * requestDetails naming the request type. The request types are Login, Signup, AddToCart and
 * Product. OnAlarmReceiver sends the product-detail body through WTSOService.getServiceType to
 * learn the current product.
 */
package com.dallevan.values;

public class WTSOConstants {
	
	/**
	 * Endpoint address of the web service, kept as a plain string.
	 */
	public static final String WTSO_SERVER_URL = "https://shop.example/webservices.php";
	
	/**
	 * The login and signup bodies differ only in requestType; both carry a userEmail and a
	 * userPassword element.
	 */
	public static final String WTSO_LOGIN_XML = "<webRequest><requestAuthentication><webserviceUserName>YOUR_WEBSERVICE_USERNAME</webserviceUserName>" +
	                                            "<webserviceUserPassword>YOUR_WEBSERVICE_PASSWORD</webserviceUserPassword></requestAuthentication>"+
	                                            "<requestDetails><requestType>Login</requestType><userEmail>my@mail.com</userEmail>"+
	                                            "<userPassword>my@pass</userPassword></requestDetails></webRequest>";
	
	public static final String WTSO_SIGNUP_XML = "<webRequest><requestAuthentication><webserviceUserName>YOUR_WEBSERVICE_USERNAME</webserviceUserName>" +
			"<webserviceUserPassword>YOUR_WEBSERVICE_PASSWORD</webserviceUserPassword></requestAuthentication>"+
			"<requestDetails><requestType>Signup</requestType><userEmail>my@mail.com</userEmail>"+
			"<userPassword>my@pass</userPassword></requestDetails></webRequest>";
	
	/**
	 * Besides the shared authentication block, this body carries productId, customerId and
	 * productQuantity elements holding the literal values my_pid, my_cid and my_quant.
	 */
	public static final String WTSO_ADD_TO_CART_XML = "<webRequest><requestAuthentication><webserviceUserName>YOUR_WEBSERVICE_USERNAME</webserviceUserName>"+
		                                              "<webserviceUserPassword>YOUR_WEBSERVICE_PASSWORD</webserviceUserPassword></requestAuthentication>"+
		                                              "<requestDetails><requestType>AddToCart</requestType>"+
		                                              "<productId>my_pid</productId><customerId>my_cid</customerId>"+
		                                              "<productQuantity>my_quant</productQuantity></requestDetails></webRequest>";
	/**
	 * Asks for the current product with nothing beyond the request type. OnAlarmReceiver reads the
	 * reply's productID, productName, productPrice, productQuantity and productShortDescription
	 * elements.
	 */
	public static final String WTSO_GET_PRODUCT_DETAIL_XML = "<webRequest><requestAuthentication><webserviceUserName>YOUR_WEBSERVICE_USERNAME</webserviceUserName>"+
		                                                     " <webserviceUserPassword>YOUR_WEBSERVICE_PASSWORD</webserviceUserPassword></requestAuthentication>"+
		                                                     "<requestDetails><requestType>Product</requestType></requestDetails></webRequest>";
	

}
