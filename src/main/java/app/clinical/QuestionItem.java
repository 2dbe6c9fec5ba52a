/*
 * Declares a consultation record that exposes its question text and an answer type node.
 */
package app.clinical;

public interface QuestionItem extends ConsultationRecord {

	String getText();
	
	TreeNode getAnswerType();
	
}
