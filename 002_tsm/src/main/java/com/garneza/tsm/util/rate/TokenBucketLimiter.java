package com.garneza.tsm.util.rate;

public class TokenBucketLimiter implements Limiter {
	private final int rate;
	private long last;
	private int tokens;
	private int tokensAdded;
	private int window = 1000;

	public TokenBucketLimiter(int rate) {
		this.rate = rate;
		// The bucket starts with 5 tokens, so the first calls pass before any tokens are due.
		this.tokens = 5;
		this.tokensAdded = 5;
	}

	public int getWindow() {
		return window;
	}
	@Override
	public void setWindow(int window) {
		if (window < 1000) {
			return;
		}
		this.window = window;
	}
	@Override
	public boolean limit() {
		// A rate of zero or less turns limiting off, and every call passes.
		if (rate <= 0) {
			return false;
		}
		long now = System.currentTimeMillis();
		if (last == 0) {
			last = now;
		}

		long diff = now - last;
		if (diff >= this.window) {
			// Moves to the window holding now, however many windows passed, and counts from there.
			last += diff / this.window * this.window;
			diff = now - last;
			tokens = 0;
			tokensAdded = 0;
		}

		// 时间戳可能回调，回调后just当作第1次访问处理
		// The first token of a window is due at its start, so a window gives exactly rate tokens.
		int tokensDue = (int) (rate * diff / this.window) + 1;
		if (tokensDue < 0) {
			last = now;
			tokensDue = 1;
			tokensAdded = 0;
		}

		// tokensDue counts every token owed since last, so only the part above tokensAdded is new.
		// For example, rate 10, window 1000 and diff 350 give 4 due; with 3 already added, 1 token
		// is added.
		int tokensToAdd = tokensDue - tokensAdded;
		if (tokensToAdd > 0) {
			// 匀速进行放入令牌
			tokens += tokensToAdd;
			tokensAdded += tokensToAdd;
		}

		// 判断是否产生限流
		if (tokens > 0) {
			tokens--;
			return false;
		}

		return true;
	}
}
