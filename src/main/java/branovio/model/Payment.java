/*
 * Which fields are filled depends on the call: a purchase request sets amount, its reply nests the
 * link and message under data, and a history reply lists rows under data.payments. The link and
 * message setters also let such a reply be built in code.
 */
package branovio.model;

/**
 * One class stands for the purchase request (amount), its reply (payment_link,
 * payment_message) wrapped in data, and the transaction rows listed in payments.
 */
public class Payment {
    private double amount;
    private String payment_link;
    private String payment_message;
    private String payment_title;
    private String payment_date;
    /**
     * data and payments have no setters; they come only from a parsed reply.
     */
    private Payment data;
    private Payment[] payments;

    /**
     * Signed: a negative amount is money spent, a positive one money added.
     */
    public double getAmount() {
        return amount;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public String getPayment_link() {
        return payment_link;
    }

    public void setPayment_link(String payment_link) {
        this.payment_link = payment_link;
    }

    public String getPayment_message() {
        return payment_message;
    }

    public void setPayment_message(String payment_message) {
        this.payment_message = payment_message;
    }

    public String getPayment_title() {
        return payment_title;
    }

    public String getPayment_date() {
        return payment_date;
    }

    public Payment getData() {
        return data;
    }

    public Payment[] getPayments() {
        return payments;
    }
}
