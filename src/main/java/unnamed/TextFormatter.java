package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

// Classe que implementa um formatador de textos para exibição na tela
public final class TextFormatter
{
	// Divide uma String de texto em unidades de texto através de pipes
	private static final Vector splitPipes( String text )
    {
        Vector segments = new Vector();
        short i = 0, j;

        do
        {
            // The loop ends when indexOf returns -1, which sets i to 0. "A|B" gives "A" and "B",
            // and a trailing pipe adds an empty segment.
            if ( ( j = (short)text.indexOf( '|', i ) ) >= 0 )
                segments.addElement( text.substring( i, j ) );
            else
                segments.addElement( text.substring( i ) );
        }
        while ( ( i = (short)( j + 1 ) ) > 0 );

        return segments;
    }

	// Divide uma String de texto em palavras
    private static final Vector splitWords( String text )
    {
        Vector segments = new Vector();
        short i = 0, j;

        do
        {
        	j = (short)text.indexOf( ' ', i );
        	// j equal to i means a space at the current position, and i at the end follows a trailing
        	// space. Both are skipped, so no empty words are added.
        	if ( j != i && i < text.length() )
			{
            if ( j > 0 )
                segments.addElement( text.substring( i, j ) );
            else
                    segments.addElement( text.substring( i ) );
            }
        }
        while ( ( i = (short)( j + 1 ) ) > 0 );

        return segments;
    }

	// Funções de abreviação para reduzir o tamanho do texto
    private static final String abbreviate( String word )
    {
    	// The fixed table is checked first. "Carreg." becomes "Crrg." and then "Crg." on a later
    	// call.
    	if ( word.equals( "Conf." ) )
    		return "Cnf.";
    	if ( word.equals( "Cont." ) )
    		return "Cnt.";
    	if ( word.equals( "Santand." ) )
    		return "Sant.";
    	if ( word.equals( "Serv." ) )
    		return "Srv.";
    	if ( word.equals( "Sald." ) )
    		return "Sld.";
    	if ( word.equals( "Cart." ) )
    		return "Crt.";
    	if ( word.equals( "Carreg." ) )
    		return "Crrg.";
    	if ( word.equals( "Crrg.") )
    		return "Crg.";
    	if ( word.equals( "Simul." ) )
    		return "Sml.";

        // A trailing period is ignored. The search moves backwards from the second-to-last letter
        // and cuts after the nearest lowercase consonant past index 1. For example, "Saldo"
        // becomes "Sald.". Returns null when no cut is possible.
        byte i = (byte)( word.length() - 1 );
        char c;
        if ( word.charAt( i ) == '.' )
            i--;
        for ( i--; i >= 0; i-- )
        {
            c = word.charAt( i );
            if ( c >= 'b' && c <= 'z' && c != 'e' && c != 'i' && c != 'o' && c != 'u' )
                if ( i > 1 )
                    return ( word.substring( 0, i + 1) + "." );
        }

        return null;
    }

	// Quebra uma linha para tentar forçá-la a caber em uma determinada largura
    private static final String fitLine( String line, short width, Font font )
    {

        // Calcula a largura em pixels da linha, e aborta a função caso caiba
        short lineWidth;
        // A line exactly width wide fits as it is.
        if ( ( lineWidth = (short)font.stringWidth( line ) ) <= width )
            return line;

        // Separa a linha em palavras
        Vector words = splitWords( line );

        // Armazena as larguras das palavras
        short wordWidths[] = new short[ words.size() ];
        for ( byte i = 0; i < wordWidths.length; i++ )
            wordWidths[i] = (short)font.stringWidth( (String)words.elementAt(i) );

        // Abrevia as palavras até que a linha possa caber
        byte maxWordIndex;
        do
        {
            // Encontra a maior palavra da linha
            maxWordIndex = 0;
            for ( byte i = 1; i < wordWidths.length; i++ )
                if ( wordWidths[ maxWordIndex ] < wordWidths[i] )
                    maxWordIndex = i;

            // Verifica se a maior palavra pode ou não ser abreviada
            if ( wordWidths[ maxWordIndex ] < 0 )
                break;

            // Abrevia a maior palavra; se não puder ser abreviada, marca-a para ser ignorada
            String shrink;
            if ( ( shrink = abbreviate( (String)words.elementAt( maxWordIndex ) ) ) == null )
                wordWidths[ maxWordIndex ] = -1;

            else
            {
                // Armazena a nova palavra abreviada
                words.setElementAt( shrink, maxWordIndex );

                // Atualiza a largura da lista de palavras
                lineWidth -= wordWidths[ maxWordIndex ];
                wordWidths[ maxWordIndex ] = (short)font.stringWidth( (String)words.elementAt( maxWordIndex ) );
                lineWidth += wordWidths[ maxWordIndex ];
            }
        }
        while ( lineWidth > width );

        // Monta uma String com as novas palavras; sem espaço após abreviações se a linha ainda não couber
        StringBuffer output = new StringBuffer( (String)words.elementAt(0) );
		for ( byte i = 1; i < words.size(); i++ )
		{
			// If the line still does not fit, spaces after abbreviated words are dropped to save
			// width.
			if ( lineWidth <= width || !((String)words.elementAt(i-1)).endsWith( "." ) )
                output.append( " " );
            output.append( words.elementAt(i) );
        }

        return output.toString();
    }

	/**
	 * Pipes are kept. Each segment is shortened to fit on its own and is never broken into more
	 * lines.
	 */
	public static final String wrapText( String text, short width, Font font )
    {
        // Divide o texto de acordo com os pipes
        Vector lines = splitPipes( text );

        // Faz com cada linha contida no texto se encaixe na largura
        StringBuffer bText = new StringBuffer( fitLine( (String)lines.elementAt(0), width, font ) );
        for ( byte i = 1; i < lines.size(); i++ )
        {
            // Insere um pipe
            bText.append( '|' );

            // Insere a linha
            bText.append( fitLine( (String)lines.elementAt(i), width, font ) );
        }

        return bText.toString();
    }

}
