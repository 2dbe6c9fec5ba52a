/*
 * Carries an Alipay payment result for one patient. fromMap builds it from the "result" and
 * "resultStatus" entries. writeFields adds the patient id and both strings as attributes after the
 * parent's fields, and readXml picks up a Success flag that isAvailable then reports.
 */
package app.clinical;

import java.util.Map;

public class AliPayPaymentResponse extends PaymentRecord {
	private String patientId = null;
	private String result = "";
	private String resultStatus = "";
	private boolean success = false;
	
	public AliPayPaymentResponse(String patientId, String result, String resultStatus) {
		this.patientId = patientId;
		this.result = result;
		this.resultStatus = resultStatus;
	}
	
	/**
	 * Missing keys give null strings, because Map.get returns null for absent keys.
	 */
	public static AliPayPaymentResponse fromMap(String patientId, Map<String, String> map) {
		String result = map.get("result");
		String resultStatus = map.get("resultStatus");
		return new AliPayPaymentResponse(patientId, result, resultStatus);
	}

	@Override
	protected void writeFields(XmlTag t) {
		super.writeFields(t);

		t.setAttribute("AliPayPaymentResultsPatientId", patientId);
		t.setAttribute("AliPayResponseResult", result);
		t.setAttribute("AliPayResponseResultStatus", resultStatus);
	}

	@Override
	public boolean isAvailable() {
		return success;
	}

	@Override
	public void readXml(XmlTag t) {
		// Success is read before the parent parses the tag, and it stays false when the attribute
		// is absent.
		success = t.getBooleanOr("Success", false);
		super.readXml(t);
	}

	/**
	 * Runs once the server has confirmed the payment; the purchase shows when it is paid.
	 */
	public void processSuccess() {
		Logger.log("Alipay payment " + resultStatus + " confirmed by the server.");
	}

	@Override
	public String getTagName() {
		return "AliPayPaymentSynchronousResponse";
	}
	
	@Override
	public boolean isValid(XmlTag t) {
		return true;
	}

	@Override
	public boolean isRetryable() {
		return false;
	}
}
