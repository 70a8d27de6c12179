package unnamed;

// Plano de serviço carregado pelo UiTheme.loadStrings a partir das chaves BASE+0 a BASE+10
public final class ServiceEntry
{
	// Código do plano (BASE+0), usado nos códigos de estado ST
	public String code = null;

	// Nome do plano (BASE+1)
	public String name = null;

	// Texto do botão do plano (BASE+2)
	public String label = null;

	// Menor montante aceite, em cêntimos (BASE+3)
	public int minAmount = 0;

	// Maior montante aceite, em cêntimos (BASE+4)
	public int maxAmount = 0;

	// Montantes oferecidos, em cêntimos (BASE+5 a BASE+10); null onde não há
	public String option1 = null;
	public String option2 = null;
	public String option3 = null;
	public String option4 = null;
	public String option5 = null;
	public String option6 = null;
}
