package unnamed;

import javax.microedition.lcdui.Graphics;

// Classe abstrata que representa um elemento da interface do usuário
public abstract class Widget
{
	// Construtor padrão
	public Widget()
	{
		width = 0;
		y = 0;
		x = 0;
		focused = false;
		label = null;
		right = null;
		left = null;
		lower = null;
		upper = null;
		selectable = false;
	}

	// Habilita ou desabilita o foco no Widget
	public void setFocused( boolean focused )
	{
		this.focused = focused;
	}

	// Liga este Widget verticalmente, abaixo de outro
	public final void setUpper( Widget upper )
	{
		// Both directions are linked so that moveUp from the lower widget and moveDown from this
		// one walk the same chain. The reverse link is set only for a non-null neighbour.
		this.upper = upper;
		if ( upper != null )
			upper.lower = this;
	}

	// Liga este Widget verticalmente, acima de outro
	public final void setLower( Widget lower )
	{
		this.lower = lower;
		if ( lower != null )
			lower.upper = this;
	}

	// Liga este Widget horizontalmente, à esquerda de outro
	public final void setRight( Widget right )
	{
		// There is no setLeft. A widget's left link is only set through its neighbour's setRight.
		this.right = right;
		if ( right != null )
			right.left = this;
	}

	// Move o foco para outro Widget desta lista
	private final void moveFocusTo( Widget target )
	{
		// Focus moves only when this widget holds it. The move methods still report success when
		// they find a selectable target, even if focus stayed put.
		if ( this != target && focused && target != null && target.selectable )
		{
			setFocused( false );
			target.setFocused( true );
		}
	}

	// Retorna se este Widget contém uma determinada posição
	public final boolean contains( int x, int y )
	{
		// When x is greater than width, x is taken as the right edge. For example, x 200 and width
		// 80 cover 120 to 200. Both edges are inclusive, so the box spans width + 1 pixels.
		short x0 = (short) this.x;
		short y0 = (short) this.y;
		short dx = (short) width;
		short dy = (short) height;

		// Corrige a posição do Widget caso sua origem seja o seu canto direito
		if ( x0 > dx )
			x0 -= dx;

		// Retorna se o ponto está dentro dos limites do Widget
		return ( x >= x0 && x <= x0 + dx && y >= y0 && y <= y0 + dy );
	}

	// Informa se o Widget está disponível para uso
	public static boolean isAvailable()
	{
		return true;
	}

	// Pinta o elemento na posição definida
	public abstract void paint( Graphics g );

	// Informa se o item em questão se interessa por uma determinada tecla
	public boolean acceptsKey( int key )
	{
		return true;
	}

	// Informa se o item em questão está numa determinada posição
	public boolean acceptsPointer( short x, short y )
	{
		return true;
	}

	// Direciona o foco ao primeiro Widget selecionável acima, retornando um valor que indica se houve sucesso ou não
	public boolean moveUp()
	{
		boolean up = false;
		
		// Non-selectable widgets are skipped. The walk stops at the first selectable one, or
		// returns false when the chain ends.
		for ( Widget w = upper; w != null; w = w.upper )
		{
			if ( w.selectable )
			{
				moveFocusTo( w );
				up = true;
				break;
			}
		}

		return up;
	}

	// Direciona o foco ao Widget posicionado abaixo na lista, retornando um valor que indica se houve sucesso ou não
	public boolean moveDown()
	{
		boolean down = false;

		for ( Widget w = lower; w != null; w = w.lower )
		{
			if ( w.selectable )
			{
				moveFocusTo( w );
				down = true;
				break;
			}
		}

		return down;
	}

	// Direciona o foco ao Widget anterior na lista, retornando um valor que indica se houve sucesso ou não
	public boolean moveLeft()
	{
		boolean left = false;

		for ( Widget w = this.left; w != null; w = w.left )
		{
			if ( w.selectable )
			{
				moveFocusTo( w );
				left = true;
				break;
			}
		}

		return left;
	}

	// Direciona o foco ao próximo Widget na lista, retornando um valor que indica se houve sucesso ou não
	public boolean moveRight()
	{
		boolean right = false;

		for ( Widget w = this.right; w != null; w = w.right )
		{
			if ( w.selectable )
			{
				moveFocusTo( w );
				right = true;
				break;
			}
		}

		return right;
	}

	public String label;

	public Widget right;
	public Widget upper;
	public Widget left;
	public Widget lower;

	public int x;
	public int y;

	public int width;
	public int height = 0;

	public boolean focused;

	public boolean selectable;
}
