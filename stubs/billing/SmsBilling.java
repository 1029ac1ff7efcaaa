/*
 * STAND-IN for the operator's SMS billing service. The game buys its 仙店 offers by sending a
 * billing SMS, and the operator charges for it; that service is not part of this project and is
 * not rebuilt here. This stand-in sends nothing and answers "unpaid", so every offer shows the
 * game's send-failed text. Only a test's own call to setPaid makes it answer "paid".
 */
package billing;

public final class SmsBilling {

    private static boolean paid;

    private SmsBilling() {
    }

    public static boolean send(String address, String port, String message) {
        return paid;
    }

    public static void setPaid(boolean value) {
        paid = value;
    }
}
