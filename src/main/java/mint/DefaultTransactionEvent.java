/*
 * A transaction event with null id, name and custom fields, and type zero.
 */
package mint;

class DefaultTransactionEvent extends TransactionEvent {

	protected DefaultTransactionEvent() {
		super(null, null, (byte) 0, null);
	}
}
