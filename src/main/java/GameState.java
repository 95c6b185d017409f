/*
 * Keeps trial and purchase state in shared static fields and sells content by SMS. showPrompt
 * records which item is offered and its text, drawPrompt paints that text, and handlePrompt either
 * closes the prompt or calls purchase. purchase sends the encoded text and treats any reply as
 * payment. Every purchase call closes the prompt, paid or not.
 */
import javax.microedition.lcdui.Graphics;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * 试玩与购买：试玩额度、已开通的内容和购买提示。
 * 购买经短信发出，收到开通回复才算付费；没有回复就什么也不开通。
 */
public final class GameState
{
	// settings[0]: 试玩额度生效
	public static boolean[] settings = { true };
	public static int quota = 0;
	// unlocked[0]: 正式版, [2]: 双倍经验
	public static boolean[] unlocked = new boolean[3];
	// featureOpen[6]: 秒杀
	public static boolean[] featureOpen = new boolean[8];
	public static boolean freeTrialBypass = false;
	public static String[] promptArgs = { "开通正式版", null, null, null, null, null, "开通秒杀功能" };
	public static final String SMS_ADDRESS = "sms://10660000";
	public static final String SMS_KEY = "rpg";

	// the prompt on screen, -1 when none
	public static int promptId = -1;
	public static String promptText;

	public static final void showPrompt(byte id, String args)
	{
		promptId = id;
		promptText = args;
	}

	/** 确认购买：发出购买短信并等待开通回复。 */
	public static final boolean purchase()
	{
		boolean paid = false;
		try
		{
			MessageConnection conn = new XConnection();
			Message request = conn.newMessage("text", SMS_ADDRESS);
			// Only a text message gets a payload; the prompt text is XOR-encoded with SMS_KEY
			// before it is sent.
			if (request instanceof TextMessage)
				((TextMessage)request).setPayloadText(XorEncoder.xorEncode(promptText, SMS_KEY));
			conn.send(request);
			// the feature opens only when the operator answers the purchase
			paid = conn.receive() != null;
			conn.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// the instant kill is bought one use at a time
		if (paid && promptId == 6)
			freeTrialBypass = true;
		else if (paid)
			unlocked[promptId] = true;
		// Cleared on success and failure alike, so the prompt closes after every attempt.
		promptId = -1;
		GameScreens.showMessage(paid ? "购买成功" : "购买未成功，功能没有开通", -1);
		return paid;
	}

	/** 购买提示的按键：确认购买，返回关闭。 */
	public static final void handlePrompt()
	{
		if (Input.isJustPressed(0x5000))
			purchase();
		else if (Input.isJustPressed(0x2000))
			promptId = -1;
	}

	public static final void drawPrompt(Graphics g)
	{
		ElementUtil.fillQuad(g, 0, 100, 240, 100, 0xC0000000);
		TextRenderer.drawText(g, promptText, 120, 120, Graphics.TOP | Graphics.HCENTER, 0xFFFFFF);
		TextRenderer.drawText(g, "确认购买        返回", 120, 170, Graphics.TOP | Graphics.HCENTER, 0xFFFF00);
	}
}
