/*
 * Runs one signing round: it initializes the client from the configuration file named by the first
 * argument, signs an order with the merchant's certificate ID and a reply with the bank's, then
 * verifies both, and the merchant-signed order is refused as a bank reply.
 */
import com.prirarix.pay.PrirarixClient;

public class Example
{
	public static void main(String[] args)
	{
		PrirarixClient client = new PrirarixClient();
		// A non-zero result means initialization failed and the reason is in getLastErr, so the
		// program stops before signing with certificates that may not have loaded.
		if(client.initialize(args[0]) != 0)
		{
			System.out.println("initialize failed: " + client.getLastErr());
			return;
		}
		String order = client.AttachedSign("301310063009501", "<order><orderNo>20261211001</orderNo><amount>100.00</amount></order>");
		System.out.println("merchant's signed order:\n" + order);
		//the bank's part: sign a reply with the bank's certificate ID
		String reply = client.AttachedSign("PrirarixNetPay", "<reply><orderNo>20261211001</orderNo><state>paid</state></reply>");
		System.out.println("bank's reply verified: " + client.AttachedVerify(reply));
		System.out.println("merchant's order as a bank reply: " + client.AttachedVerify(order) + ", " + client.getLastErr());
	}
}
