import javax.microedition.lcdui.Graphics;

public final class Scene
{
	private final RaceGame game;
	// The flow resource as numbers; see the comments in res/65536.
	private final int[] data;
	// Offset of each state's record in data.
	private final int[] states = new int[64];
	private int links;
	private int size;
	private int state = -1;
	private int previous = -1;
	private MenuList panel;
	private boolean rebuild;
	private final int[] history = new int[64];
	private int depth;
	private final int[] groupSteps = new int[32];
	private int step;
	private int steps;
	private boolean loading;
	private boolean showLoading;

	public Scene(int id, RaceGame raceGame)
	{
		game = raceGame;
		byte[] b = Screen.loadBytes(id);
		data = new int[b.length / 2 + 1];
		int n = 0;
		for (int i = 0; i < b.length; i++)
		{
			if (b[i] == '#')
			{
				while (i < b.length && b[i] != '\n')
					i++;
			}
			else if (b[i] == '-' || (b[i] >= '0' && b[i] <= '9'))
			{
				boolean negative = b[i] == '-';
				if (negative)
					i++;
				int value = 0;
				while (i < b.length && b[i] >= '0' && b[i] <= '9')
					value = value * 10 + b[i++] - '0';
				data[n++] = negative ? -value : value;
			}
		}
		size = n;
		int p = 1;
		while (data[p] >= 0)
		{
			states[data[p]] = p;
			p += 6;
			if (data[p - 5] == 1)
			{
				int count = data[p + 7];
				p += 8;
				for (; count > 0; count--)
					p += data[p + 1] == 5 ? 6 + data[p + 5] : 4;
			}
		}
		links = p + 1;
	}

	public final void update(int dt)
	{
		if (state < 0)
		{
			go(data[0]);
			return;
		}
		if (loading)
		{
			do
			{
				if (SpriteCache.getPendingCount() > 0)
					SpriteCache.loadNextPending();
				else if (step < steps)
					load(step++);
				else
				{
					loading = false;
					game.setActive(false);
					show();
				}
			} while (loading && !showLoading);
			return;
		}
		if (rebuild && panel != null)
			panel = build(state);
		rebuild = false;
		int[] action = panel != null ? panel.tick(dt) : null;
		int event = game.handleKey(state, dt);
		int p = states[state];
		if (event == -1 && action != null)
		{
			// select: the item's event; a soft key: event A for the left one (text panels), else B
			event = action[0] == 1 ? action[1] : action[1] == data[p + 10] ? data[p + 4] : data[p + 5];
		}
		if (event == -2)
			event = data[p + 4];
		if (event == -3)
			back();
		else if (event >= 0)
			fire(event);
	}

	public final int getResult()
	{
		return loading ? step * 100 / steps : -1;
	}

	public final void render(Graphics g)
	{
		if (loading)
			RaceGame.paintOverlay(g, getResult());
		else if (panel != null)
			game.paintPanel(state, g, panel);
		else
			game.render(state, g);
	}

	public final void inputEvent(int key, int type)
	{
		if (loading)
			return;
		if (panel != null)
			panel.handleKey(key, type);
		game.handleInputEvent(state, key, type);
	}

	public final void up()
	{
		game.markDirty();
	}

	public final void down()
	{
		game.skipNextKey();
	}

	public final void finish()
	{
		rebuild = true;
	}

	private void fire(int event)
	{
		game.onCommand(event);
		go(target(state, event));
	}

	// Follows branches, then switches to the state reached (-3: back, -1: stay).
	private void go(int to)
	{
		while (to >= 0 && data[states[to] + 1] == 2)
		{
			int event = game.getFlag(to) ? data[states[to] + 4] : data[states[to] + 5];
			game.onCommand(event);
			to = target(to, event);
		}
		if (to == -3)
			back();
		else if (to >= 0 && RaceGame.isSelectable(to))
		{
			if (state >= 0 && RaceGame.isStateSelectable(state))
				history[depth++] = state;
			for (int i = 0; i < depth; i++)
			{
				if (history[i] == to)
					depth = i;
			}
			enter(to);
		}
	}

	private void back()
	{
		if (depth > 0)
			enter(history[--depth]);
	}

	private int target(int from, int event)
	{
		for (int p = links; p < size; p += 3)
		{
			if ((data[p] == from || data[p] == -1) && data[p + 1] == event)
				return data[p + 2];
		}
		return -1;
	}

	private void enter(int to)
	{
		int had = state < 0 ? 0 : data[states[state] + 2];
		int need = data[states[to] + 2];
		previous = state;
		state = to;
		panel = null;
		Screen.clearCommands();
		steps = 0;
		for (int g = 0; g < 32; g++)
		{
			groupSteps[g] = 0;
			if ((had & ~need & 1 << g) != 0)
				game.leaveState(g);
			else if ((need & ~had & 1 << g) != 0)
				steps += groupSteps[g] = game.getCommandMode(g);
		}
		showLoading = RaceGame.hasAnyFlag(data[states[to] + 3], steps > 0 ? 1 : 0);
		steps += RaceGame.getTimeout(to);
		if (steps == 0)
		{
			show();
			return;
		}
		step = 0;
		loading = true;
		game.setActive(true);
	}

	// Step n of a load: the steps of the groups entered, then those of the state.
	private void load(int n)
	{
		for (int g = 0; g < 32; g++)
		{
			if (n < groupSteps[g])
			{
				game.enterState(g, n);
				return;
			}
			n -= groupSteps[g];
		}
		game.onStateChange(state, n);
	}

	private void show()
	{
		rebuild = false;
		if (data[states[state] + 1] == 1)
			panel = build(state);
		game.onPanelEvent(previous, state, panel);
	}

	private MenuList build(int s)
	{
		int p = states[s] + 6;
		int align = data[p + 1];
		MenuList ml = new MenuList();
		game.buildList(s, ml, data[p], data[p + 6], align);
		RaceGame.addTextOption(ml, game.getLabel(s, data[p + 3], -1), null, align);
		RaceGame.setDimensions(ml, data[p + 4], 0);
		RaceGame.setDimensions(ml, data[p + 5], 1);
		RaceGame.setSelected(ml, data[p + 2]);
		int count = data[p + 7];
		p += 8;
		for (; count > 0; count--)
		{
			String label = game.getLabel(s, data[p + 2], data[p]);
			if (data[p + 1] == 5)
			{
				String[] options = new String[data[p + 5]];
				for (int i = 0; i < options.length; i++)
					options[i] = game.getLabel(s, data[p + 6 + i], data[p]);
				game.addPairOption(s, ml, data[p], label, null, null, options, null, null, data[p + 3]);
				game.updateOption(s, ml, data[p + 4]);
				p += 6 + options.length;
			}
			else
			{
				game.addOption(s, ml, data[p], data[p + 1], label, null, null, data[p + 3]);
				p += 4;
			}
		}
		game.layoutPanel(ml);
		ml.resetState();
		return ml;
	}
}
