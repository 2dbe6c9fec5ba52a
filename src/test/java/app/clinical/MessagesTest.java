package app.clinical;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

/**
 * A reply is read by its message's rule: the code a new user types at sign-up is verified only by a
 * reply whose ErrorCode says so (-1), not by one that says nothing.
 */
public class MessagesTest {

    @Test
    public void verificationCodeIsVerifiedOnlyByAReplySayingSo() {
        CheckVerificationCodeRequest request = new CheckVerificationCodeRequest("new.user@example.com", "", "123456");
        request.readXml(new CodeConverter().decode("<CheckVerificationCodeReply/>"));
        assertNotEquals(-1, request.getErrorCode());

        request.readXml(new CodeConverter().decode("<CheckVerificationCodeReply ErrorCode=\"-1\"/>"));
        assertEquals(-1, request.getErrorCode());
    }
}
