package unnamed;

import javax.microedition.lcdui.Font;

// Classe que implementa o formatador de texto para
// quebra de linha por palavras completas
public final class LineBreaker
{

	// Retorna a próxima linha de texto, dada uma largura e um bloco de texto
	public final String nextLine( short maxWidth, short i, short e )
	{
		// Variáveis de análise
		this.start = i;
		// text and font must be set before the call. start and lineEnd stay in the fields so the
		// caller can resume from lineEnd.
		short w;

		// Ignora espaços no começo, sem passar do fim do bloco
		while ( start < e && text.charAt( start ) == ' ' )
			start++;
		
		// Acrescenta palavras à linha enquanto couberem na largura
		lineEnd = start;
		do
		{
			// Limita o fim da próxima palavra ao fim do bloco
			if ( ( i = (short)text.indexOf( ' ', lineEnd + 1 ) ) > e || i < 0 )
				i = e;

			// Exibir esta palavra também?
			if ( ( w = (short)font.substringWidth( text, start, i - start ) ) <= maxWidth )
			{
				// Armazena as características da linha
				lineWidth = w;
				lineEnd = i;
				// Tries to add the next word while the block has text left.
				if ( i < e )
					continue;
			}

			// A primeira palavra não cabe sozinha: inclui-a mesmo assim
			else if ( start == lineEnd )
			{
				// Armazena as características da linha
				lineWidth = w;
				lineEnd = i;
			}

			// Sai do loop
			break;
		}
		while ( true );

		// The returned line has no trailing space. The next call skips the leading spaces.
		return text.substring( start, lineEnd );
	}

	// Armazena o texto a ser quebrado
	public String text = null;

	// Armazena a fonte que utiliza para quebrar a linha
	public Font font = null;

	// Armazena o ponto de início da última linha
	public short start = 0;

	// Armazena o ponto de fim da última linha
	public short lineEnd = 0;

	// Armazena a largura da última linha
	public short lineWidth = 0;

}
